/*
 * Publishes each Log4j event as a JSON record to Kafka. On construction the appender picks a
 * secret name and topic from the active Spring profile, reads the bootstrap servers through
 * AWSSecretManagerClient and builds a reactive Kafka producer. append wraps the event in an AppLog
 * inside an IskraLog envelope. It then sends the record on a coroutine scope shared by all
 * instances, so logging never waits on Kafka. stop closes the producer.
 */
package world.iskra.common.log

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.mockk.InternalPlatformDsl
import java.io.Serializable
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactor.awaitSingle
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.logging.log4j.core.Filter
import org.apache.logging.log4j.core.Layout
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import org.apache.logging.log4j.core.config.plugins.Plugin
import org.apache.logging.log4j.core.config.plugins.PluginAttribute
import org.apache.logging.log4j.core.config.plugins.PluginElement
import org.apache.logging.log4j.core.config.plugins.PluginFactory
import org.apache.logging.log4j.core.layout.PatternLayout
import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate
import org.springframework.kafka.support.serializer.JsonSerializer
import reactor.kafka.sender.SenderOptions

/**
 * Lets Log4j configuration refer to this appender by the element name IskraLogAppender.
 */
@Plugin(
    name = "IskraLogAppender",
    category = "Core",
    elementType = "appender",
    printObject = true
)
class IskraLogAppender(
    private val projectName: String,
    name: String,
    filter: Filter?,
    layout: Layout<out Serializable>,
    ignoreExceptions: Boolean,
    properties: Array<Property>
) : AbstractAppender(name, filter, layout, ignoreExceptions, properties) {
    /**
     * Read once per instance; without the system property the phase is local.
     */
    private val phase = System.getProperty("spring.profiles.active", "local")
    private lateinit var kafkaTemplate: ReactiveKafkaProducerTemplate<String, Map<String, Any>>
    private lateinit var kafkaTopic: String

    companion object {
        private val mapper = ObjectMapper()
            .registerKotlinModule()
            .registerModule(JavaTimeModule())
        /**
         * A supervisor job keeps one failed send from cancelling the scope and the sends still
         * running.
         */
        private val job: CompletableJob = SupervisorJob()
        private val coroutineScope =
            CoroutineScope(Dispatchers.IO + job)

        /**
         * Log4j calls this with the configured attributes; a missing layout falls back to the
         * default pattern layout.
         */
        @PluginFactory
        @JvmStatic
        fun create(
            @PluginAttribute("projectName") projectName: String,
            @PluginAttribute("name") name: String,
            @PluginElement("layout") layout: Layout<out Serializable>?,
            @PluginElement("filter") filter: Filter?
        ): IskraLogAppender {
            return IskraLogAppender(
                projectName,
                name, filter,
                layout ?: PatternLayout.createDefaultLayout()
            )
        }
    }

    /**
     * Blocks on the Secrets Manager request. If the secret can't be read, the exception escapes
     * and the appender is never created.
     */
    constructor(projectName: String, name: String, filter: Filter?, layout: Layout<out Serializable>) : this(
        projectName,
        name,
        filter,
        layout,
        false,
        Property.EMPTY_ARRAY
    ) {
        val secretName: String
        // Only prod and beta use the production secret and topic; every other phase, local
        // included, uses the dev ones.
        if (phase == "prod" || phase == "beta") {
            secretName = "prod/kafka"
            kafkaTopic = "iskra.applog"
        } else {
            secretName = "dev/kafka"
            kafkaTopic = "iskra.applog.dev"
        }
        val awsClient = AWSSecretManagerClient(secretName)
        val kafkaUrl = awsClient.springProperties().kafkaUrl
        // With acks 0 and retries 0, a record is sent without waiting for a broker reply and is
        // never resent.
        val producerProps =
            mapOf(
                "bootstrap.servers" to kafkaUrl,
                "acks" to "0",
                "retries" to "0",
                "retry.backoff.ms" to "5000",
                "key.serializer" to StringSerializer::class.java,
                "value.serializer" to JsonSerializer::class.java,
                "linger.ms" to "1",
                "request.timeout.ms" to "3000"
            )
        val senderOptions: SenderOptions<String, Map<String, Any>> =
            SenderOptions.create<String, Map<String, Any>>(producerProps)
        kafkaTemplate = ReactiveKafkaProducerTemplate(senderOptions)
    }

    /** Closes the Kafka producer, which first sends the records it holds, once the appender stops. */
    override fun stop(timeout: Long, timeUnit: TimeUnit): Boolean {
        // The base class stops first, so the producer is closed only after the appender has left
        // the started state.
        val stopped = super.stop(timeout, timeUnit)
        kafkaTemplate.close()
        return stopped
    }

    // You have to override the append(LogEvent) method.
    override fun append(event: LogEvent) {
        val level = event.level.name()
        val message = event.message.formattedMessage
        // Null when the event carries no exception.
        val throwable = event.thrown
        val iskraLog = IskraLog(
            iskraPhase = phase,
            iskraPid = UUID.randomUUID().toString(),
            iskraPlatformCode = projectName,
            iskraCreatedTime = Instant.now().toEpochMilli(),
            iskraType = "monitoring",
            iskraLogDes = AppLog(
                level = level,
                message = message,
                stackTrace = with(InternalPlatformDsl) { throwable?.stackTrace.toStr() }
            )
        )
        // Fire and forget: append returns once the coroutine is launched, so sends from separate
        // events may finish in any order.
        coroutineScope.launch {
            try {
                kafkaTemplate.send(
                    kafkaTopic,
                    mapper.convertValue(iskraLog, object : TypeReference<Map<String, Any>>() {})
                ).awaitSingle()
            } catch (e: Exception) {
                // Failures go to the base class LOGGER with the whole log as JSON, instead of
                // being rethrown into the logging call.
                LOGGER.error(
                    "Error while sending app monitoring log: " + mapper.writeValueAsString(
                        iskraLog
                    ), e
                )
            }
        }
    }
}

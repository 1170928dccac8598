/*
 * Tests the appender end to end by building it from real Log4j2 configuration and reading back
 * what it sends. logUnder points aws.secretsmanager.endpoint at a SecretsManagerStub holding the
 * chosen secrets, sets or clears spring.profiles.active, and then starts a fresh LoggerContext
 * from iskra-log4j2.xml and logs through it. received then reads the records from the embedded
 * broker and matches them by the message inside iskraLogDes. Both properties are JVM-wide, so they
 * must be set before context.start(). The one broker in the companion is shared by every test.
 */
package world.iskra.common.log

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.UUID
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.status.StatusConsoleListener
import org.apache.logging.log4j.status.StatusLogger
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.fail
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker
import org.springframework.kafka.test.utils.KafkaTestUtils
import world.iskra.common.log.stubs.SecretsManagerStub

/**
 * Builds the appender from a Log4j2 configuration against the Secrets Manager stand-in and an
 * embedded Kafka broker, and reads what it sends.
 */
class IskraLogAppenderTest {
    companion object {
        /**
         * One broker and one partition per topic, started once before all tests and destroyed
         * after them.
         */
        private val broker = EmbeddedKafkaKraftBroker(1, 1)
        private val mapper = ObjectMapper()

        @BeforeAll
        @JvmStatic
        fun startBroker() = broker.afterPropertiesSet()

        @AfterAll
        @JvmStatic
        fun stopBroker() = broker.destroy()
    }

    /**
     * Builds the secret's JSON. It points at the embedded broker by default; tests pass another
     * address to see a failed send or to check the value that is read.
     */
    private fun secret(servers: String = broker.brokersAsString) =
        mapper.writeValueAsString(mapOf("kafka.producer.bootstrap-servers" to servers))

    /** Waits up to 30 s for [done]. */
    private fun within30s(done: () -> Boolean) {
        // Returns silently when the 30 s run out, so each caller checks its own result afterwards;
        // polling every 100 ms gives at most about 300 checks.
        val deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos()
        while (!done() && System.nanoTime() < deadline) Thread.sleep(100)
    }

    /**
     * Serves [secrets] while Log4j2 builds the appender from iskra-log4j2.xml under [phase] (null
     * leaves spring.profiles.active unset), then logs through it.
     */
    private fun logUnder(phase: String?, secrets: Map<String, String>, log: (Logger) -> Unit) {
        // The stub closes when log returns, so the secret has to be fetched while context.start()
        // builds the appender.
        SecretsManagerStub(secrets).use { stub ->
            System.setProperty("aws.secretsmanager.endpoint", stub.endpoint)
            if (phase == null) {
                System.clearProperty("spring.profiles.active")
            } else {
                System.setProperty("spring.profiles.active", phase)
            }
            // Throws NullPointerException if iskra-log4j2.xml is not on the test classpath.
            val config = javaClass.getResource("/iskra-log4j2.xml")!!.toURI()
            val context = LoggerContext(phase ?: "unset", null, config)
            context.start()
            log(context.getLogger("test"))
        }
    }

    /** Reads [topic] until a record has arrived for each of [messages], and returns them so. */
    private fun received(topic: String, vararg messages: String): List<Map<*, *>> {
        // A random group id keeps offsets committed by earlier calls from hiding records from this
        // read.
        val props = KafkaTestUtils.consumerProps(UUID.randomUUID().toString(), "false", broker)
        KafkaConsumer(props, StringDeserializer(), StringDeserializer()).use { consumer ->
            consumer.subscribe(listOf(topic))
            // Records are keyed by message, so a later record with the same message replaces an
            // earlier one; each test therefore logs distinct messages.
            val found = mutableMapOf<Any?, Map<*, *>>()
            within30s {
                consumer.poll(Duration.ofMillis(100)).forEach {
                    val record = mapper.readValue(it.value(), Map::class.java)
                    found[(record["iskraLogDes"] as Map<*, *>)["message"]] = record
                }
                found.keys.containsAll(messages.toList())
            }
            // Results come back in the order of messages, which is what lets callers destructure
            // them as (info, error).
            return messages.map { found[it] ?: fail("no record for $it on $topic") }
        }
    }

    @Test
    fun `sends each event as an IskraLog record on the dev topic`() {
        // Taken before logging, so it is a lower bound for every iskraCreatedTime.
        val before = System.currentTimeMillis()
        logUnder(null, mapOf("dev/kafka" to secret())) {
            it.info("plain {}", "event")
            it.error("failed event", IllegalStateException("boom"))
        }
        val (info, error) = received("iskra.applog.dev", "plain event", "failed event")

        for (record in listOf(info, error)) {
            assertEquals("local", record["iskraPhase"])
            // Fails the test by throwing if iskraPid is not a UUID.
            UUID.fromString(record["iskraPid"] as String)
            assertEquals("iskra-test", record["iskraPlatformCode"])
            assertTrue((record["iskraCreatedTime"] as Number).toLong() >= before)
            assertEquals("monitoring", record["iskraType"])
        }
        // An event without a throwable carries the string "null" as its stackTrace.
        assertEquals(
            mapOf("level" to "INFO", "message" to "plain event", "stackTrace" to "null"),
            info["iskraLogDes"]
        )
        val errorLog = error["iskraLogDes"] as Map<*, *>
        assertEquals("ERROR", errorLog["level"])
        assertTrue((errorLog["stackTrace"] as String).contains("IskraLogAppenderTest"))
    }

    @Test
    fun `routes prod and beta to the prod secret and topic, anything else to dev`() {
        for (phase in listOf("prod", "beta")) {
            // Only prod/kafka is served here, so the appender must pick the prod secret for both
            // phases.
            logUnder(phase, mapOf("prod/kafka" to secret())) { it.info("routed $phase") }
            assertEquals(phase, received("iskra.applog", "routed $phase").single()["iskraPhase"])
        }
        // A list such as "prod,debug" does not equal prod, so it takes the dev secret and topic,
        // yet iskraPhase keeps the whole value.
        logUnder("prod,debug", mapOf("dev/kafka" to secret())) { it.info("routed list") }
        assertEquals("prod,debug", received("iskra.applog.dev", "routed list").single()["iskraPhase"])
    }

    @Test
    fun `reports a failed send on the status logger without throwing`() {
        val out = ByteArrayOutputStream()
        // Captures ERROR-level status output, which is where the appender reports failed sends.
        val listener = StatusConsoleListener(Level.ERROR, PrintStream(out, true))
        StatusLogger.getLogger().registerListener(listener)
        try {
            // The .invalid domain never resolves, so the send cannot succeed.
            logUnder(null, mapOf("dev/kafka" to secret("unresolvable.invalid:9092"))) {
                it.info("lost event")
            }
            // The status message includes the record's JSON, which is why the logged message
            // appears in it.
            within30s { out.toString().contains("\"message\":\"lost event\"") }
            assertTrue(out.toString().contains("Error while sending app monitoring log: {"))
        } finally {
            // Removed so the listener does not capture status output from other tests.
            StatusLogger.getLogger().removeListener(listener)
        }
    }

    @Test
    fun `reads the bootstrap servers from the secret and reports a missing one`() {
        SecretsManagerStub(mapOf("dev/kafka" to secret("kafka.example:9092"))).use { stub ->
            System.setProperty("aws.secretsmanager.endpoint", stub.endpoint)
            assertEquals("kafka.example:9092", AWSSecretManagerClient("dev/kafka").springProperties().kafkaUrl)

            val out = ByteArrayOutputStream()
            val console = System.out
            // The missing-secret report goes to System.out before IllegalStateException is thrown,
            // so stdout is captured for the check.
            System.setOut(PrintStream(out, true))
            try {
                assertThrows<IllegalStateException> { AWSSecretManagerClient("missing/kafka") }
            } finally {
                System.setOut(console)
            }
            assertTrue(out.toString().contains("The requested secret missing/kafka was not found"))
        }
    }
}

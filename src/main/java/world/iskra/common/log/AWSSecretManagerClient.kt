/*
 * Fetches a JSON secret from AWS Secrets Manager and turns its Kafka bootstrap servers entry into
 * a SpringProperties value. All the work runs in the init block. It builds a client, requests the
 * current version of the secret and shuts the client down, then parses the secret string into a
 * string map. Callers read the result through springProperties() after construction.
 */
package world.iskra.common.log

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest
import com.amazonaws.services.secretsmanager.model.GetSecretValueResult
import com.amazonaws.services.secretsmanager.model.InvalidParameterException
import com.amazonaws.services.secretsmanager.model.InvalidRequestException
import com.amazonaws.services.secretsmanager.model.ResourceNotFoundException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

/**
 * Reads the named secret once, during construction, and exposes its Kafka bootstrap servers
 * through springProperties(). Construction fails when the secret can't be read as a string.
 */
class AWSSecretManagerClient(secretName: String) {
    companion object {
        /**
         * Shared by every instance; the Kotlin module lets Jackson map into Kotlin types.
         */
        private val objectMapper = ObjectMapper()
            .registerKotlinModule()
        private const val awsEndpoint = "https://secretsmanager.ap-northeast-2.amazonaws.com"
        private const val awsRegion = "ap-northeast-2"
    }

    /**
     * Assigned only inside init. When the secret can't be read, construction throws before this is
     * set, so the getter is never reached with it uninitialized.
     */
    private lateinit var springProperties: SpringProperties

    fun springProperties(): SpringProperties {
        return springProperties
    }

    init {
        val clientBuilder =
            AWSSecretsManagerClientBuilder.standard()
                .also {
                    // The endpoint comes from the system property aws.secretsmanager.endpoint,
                    // by default the ap-northeast-2 address; the signing region is fixed.
                    it.setEndpointConfiguration(
                        EndpointConfiguration(
                            System.getProperty("aws.secretsmanager.endpoint", awsEndpoint),
                            awsRegion
                        )
                    )
                }
        val client = clientBuilder.build()
        // Stays null when one of the three caught exceptions is thrown. Any other exception leaves
        // the constructor after the finally block runs.
        var getSecretValueResponse: GetSecretValueResult? = null
        try {
            getSecretValueResponse = client.getSecretValue(
                GetSecretValueRequest()
                    .withSecretId(secretName)
                    .withVersionStage("AWSCURRENT")
            )
        } catch (e: ResourceNotFoundException) {
            println("The requested secret $secretName was not found")
        } catch (e: InvalidRequestException) {
            println("The request was invalid due to: " + e.message)
        } catch (e: InvalidParameterException) {
            println("The request had invalid params: " + e.message)
        } finally {
            // Runs on every path, so the client is released even when the request throws.
            client.shutdown()
        }
        // A secret stored as binary has a null secretString and fails here like a missing one.
        check(getSecretValueResponse?.secretString != null) { "The secret $secretName could not be read" }
        if (getSecretValueResponse != null) {
            getSecretValueResponse.secretString?.let { secret ->
                val properties =
                    objectMapper.readValue(secret, Map::class.java) as Map<String, String>
                // A missing key yields the text "null" as the Kafka URL, because toString is
                // called on the null lookup result.
                springProperties = properties["kafka.producer.bootstrap-servers"].toString().let {
                    SpringProperties(
                        kafkaUrl = it
                    )
                }
            }
        }
    }
}

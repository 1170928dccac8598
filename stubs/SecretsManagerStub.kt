/*
 * Stand-in for AWS Secrets Manager, which cannot be reached here. It answers on loopback the one
 * call the library makes, GetSecretValue, from the secrets it is given.
 */
package world.iskra.common.log.stubs

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Properties

/**
 * Answers GetSecretValue on a loopback port (0 picks a free one) from [secrets], secret name to
 * secret string; an unknown name gets ResourceNotFoundException.
 */
class SecretsManagerStub(private val secrets: Map<String, String>, port: Int = 0) : AutoCloseable {
    private val mapper = ObjectMapper()
    private val server =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The address to give to aws.secretsmanager.endpoint. */
    val endpoint: String
        get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val name = mapper.readTree(exchange.requestBody).path("SecretId").asText()
        val secret = secrets[name]
        val (status, body) = if (secret == null) {
            400 to mapOf("__type" to "ResourceNotFoundException", "message" to "$name not found")
        } else {
            200 to mapOf("Name" to name, "SecretString" to secret)
        }
        val bytes = mapper.writeValueAsBytes(body)
        exchange.responseHeaders.add("Content-Type", "application/x-amz-json-1.1")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}

/**
 * Serves the secrets of a properties file (secret name = secret string), args[0], on the loopback
 * port args[1] until the process is stopped.
 */
fun main(args: Array<String>) {
    val file = Properties().apply { File(args[0]).reader().use { load(it) } }
    val stub = SecretsManagerStub(
        file.stringPropertyNames().associateWith { file.getProperty(it) },
        args[1].toInt()
    )
    println("Secrets Manager stand-in on ${stub.endpoint}")
}

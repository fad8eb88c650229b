// Stand-in plumbing, not the app's code: the certificate and trust store that let the JVM reach the HTTPS
// stand-ins (BackendStub, OwnResponder) under the app's own host names, plus the small HTTP helpers the
// stand-ins share. The host names are mapped to 127.0.0.1 by -Djdk.net.hosts.file=stubs/hosts.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** Host names the certificate covers: the app's servers and the speed-test hosts of InternetSpeedMeter. */
val STUB_HOSTS = listOf(
    "backend.example", "media-host.example", "streaming-service.example",
    "www.google.com", "cdn.jsdelivr.net", "speed.cloudflare.com", "localhost",
)

/**
 * Makes a self-signed certificate (keytool) for [STUB_HOSTS] and 127.0.0.1 once per JVM, writes the trust
 * store named by javax.net.ssl.trustStore (surefire's argLine) and installs a default SSLContext trusting it,
 * so clients made afterwards (OkHttp, HttpsURLConnection) accept the stand-ins.
 */
object StubTls {
    private const val PASSWORD = "changeit"

    val serverContext: SSLContext by lazy { create() }

    private fun create(): SSLContext {
        val trustStore = File(
            System.getProperty("javax.net.ssl.trustStore")
                ?: File(System.getProperty("user.dir"), "target/stubs-truststore.p12").path
        ).absoluteFile
        trustStore.parentFile.mkdirs()
        val keyStore = File(trustStore.parentFile, "stubs-keystore.p12")
        keyStore.delete()
        val san = (STUB_HOSTS.map { "dns:$it" } + "ip:127.0.0.1").joinToString(",")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=backend.example", "-ext", "SAN=$san", "-storetype", "PKCS12",
            "-keystore", keyStore.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }

        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val trusted = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stubs", keys.getCertificate("stubs"))
        }
        trustStore.outputStream().use { trusted.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)

        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(trusted) }.trustManagers
        val client = SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }
        SSLContext.setDefault(client)
        HttpsURLConnection.setDefaultSSLSocketFactory(client.socketFactory)

        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
    }

    /** An HTTPS server on 127.0.0.1:443 with the stand-ins' certificate, answering every path with [handle]. */
    fun startServer(handle: (HttpExchange) -> Unit): HttpsServer {
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50)
        server.httpsConfigurator = HttpsConfigurator(serverContext)
        server.createContext("/") { exchange -> guarded(exchange, handle) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-https").apply { isDaemon = true } }
        server.start()
        return server
    }
}

/** Runs [handle], answering 500 with the error's text if it throws. */
internal fun guarded(exchange: HttpExchange, handle: (HttpExchange) -> Unit) {
    try {
        handle(exchange)
    } catch (e: Exception) {
        println("[stubs] ${exchange.requestURI}: ${e::class.simpleName}: ${e.message}")
        runCatching { exchange.reply(500, """{"success":false,"message":"stand-in error"}""") }
    } finally {
        exchange.close()
    }
}

internal fun HttpExchange.reply(status: Int, body: String, type: String = "application/json") =
    reply(status, body.toByteArray(), type)

internal fun HttpExchange.reply(status: Int, body: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    val head = requestMethod.equals("HEAD", ignoreCase = true)
    sendResponseHeaders(status, if (head || body.isEmpty()) -1 else body.size.toLong())
    if (!head && body.isNotEmpty()) responseBody.use { it.write(body) }
}

internal fun HttpExchange.body(): String = requestBody.use { it.readBytes().toString(Charsets.UTF_8) }

/** The query string's parameters, decoded; a repeated name keeps its last value. */
internal fun parseQuery(query: String?): Map<String, String> =
    query.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
        val name = pair.substringBefore('=')
        URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
    }

/** A solid-colour PNG of [size] x [size] pixels: the stand-ins' placeholder for icons, covers and backdrops. */
internal fun placeholderPng(rgb: Int, size: Int = 8): ByteArray {
    fun chunk(type: String, data: ByteArray): ByteArray {
        val typed = type.toByteArray() + data
        val crc = java.util.zip.CRC32().apply { update(typed) }.value
        return java.nio.ByteBuffer.allocate(12 + data.size).putInt(data.size).put(typed).putInt(crc.toInt()).array()
    }
    val header = java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size)
        .put(8).put(2).put(0).put(0).put(0).array()
    val row = byteArrayOf(0) + ByteArray(size * 3) { i -> (rgb shr (16 - 8 * (i % 3)) and 0xFF).toByte() }
    val raw = ByteArray(row.size * size) { row[it % row.size] }
    val deflater = java.util.zip.Deflater().apply { setInput(raw); finish() }
    val packed = ByteArray(raw.size + 64).let { it.copyOf(deflater.deflate(it)) }
    val signature = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)
    return signature + chunk("IHDR", header) + chunk("IDAT", packed) + chunk("IEND", ByteArray(0))
}

/** The stand-ins' data folder, stubs/servers/data, found from the working directory. */
internal fun stubData(name: String): String {
    val base = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
        .map { File(it, "stubs/servers/data") }.firstOrNull { it.isDirectory }
        ?: error("stubs/servers/data not found from ${System.getProperty("user.dir")}")
    return File(base, name).readText()
}

// Stand-in for the maker's backend servers, which can't be had here: https://backend.example (trial request and
// e-mail code, status_check, credentials_fetch, device_presence, device_notifications, PayPal order, app update),
// https://media-host.example (payment status, channel list JSON), https://streaming-service.example (category
// list JSON) and the speed-test hosts of InternetSpeedMeter. One HTTPS server on 127.0.0.1:443, state in memory.
// The licence part (status_check, credentials_fetch, verify_email_code) always refuses; billing answers unpaid
// unless a test's own markPaid call says otherwise.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicLong

object BackendStub {
    private const val ONLINE_WINDOW_SECONDS = 180L

    private class Session(val record: JsonObject, val lastSeen: Long)
    private class Notification(val id: Long, val title: String, val message: String, val imageUrl: String?, val createdAt: String)

    private var server: HttpsServer? = null
    private val ids = AtomicLong(0)
    private val emailCodes = mutableMapOf<String, String>()
    private val trialRequests = mutableSetOf<String>()
    private val sessions = mutableMapOf<String, Session>()
    private val notifications = mutableMapOf<String, MutableList<Notification>>()
    private val tokens = mutableMapOf<String, String>()
    private val orders = mutableMapOf<String, Pair<String, Int>>()
    private val paidUntil = mutableMapOf<String, LocalDate>()

    /** Starts the HTTPS stand-in on 127.0.0.1:443 (a no-op while it runs). Start per test class, stop after. */
    @Synchronized
    fun start() {
        if (server == null) server = StubTls.startServer(::handle)
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    // ---- test-only calls (nothing in the app uses them) ----

    /** Queues a notification for [deviceId]; returns its id. */
    @Synchronized
    fun queueNotification(deviceId: String, title: String, message: String, imageUrl: String? = null): Long {
        val id = ids.incrementAndGet()
        notifications.getOrPut(key(deviceId)) { mutableListOf() }
            .add(Notification(id, title, message, imageUrl, java.time.Instant.now().toString()))
        return id
    }

    /** Marks [deviceId] paid for [months] from today: check_payment_status answers plan_status 1 afterwards. */
    @Synchronized
    fun markPaid(deviceId: String, months: Int = 1) {
        paidUntil[key(deviceId)] = LocalDate.now().plusMonths(months.toLong())
    }

    /** The last e-mail code send_email_code made for [deviceId] (verification still refuses it). */
    @Synchronized
    fun lastEmailCode(deviceId: String): String? = emailCodes[key(deviceId)]

    /** Push tokens recorded by register_push_token, by device id. */
    @Synchronized
    fun pushTokens(): Map<String, String> = tokens.toMap()

    // ---- the servers ----

    private fun key(deviceId: String) = deviceId.uppercase().filter { it.isLetterOrDigit() }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        val query = parseQuery(exchange.requestURI.rawQuery)
        val body = exchange.body()
        println("[BackendStub] ${exchange.requestMethod} $host$path${exchange.requestURI.rawQuery?.let { "?$it" } ?: ""}")
        if (path.endsWith(".png")) return exchange.reply(200, placeholderPng(0x3366CC), "image/png")
        val answer: Pair<Int, String> = synchronized(this) {
            when (host) {
                "backend.example" -> backend(path, query, body)
                "media-host.example" -> mediaHost(path, query)
                "streaming-service.example" -> streamingService(path)
                else -> return speedTest(exchange, path, query)
            }
        }
        exchange.reply(answer.first, answer.second)
    }

    private fun request(body: String): JsonObject =
        runCatching { Json.parseToJsonElement(body).jsonObject }.getOrDefault(JsonObject(emptyMap()))

    private fun JsonObject.text(name: String) = this[name]?.jsonPrimitive?.content.orEmpty().trim()

    private fun result(success: Boolean, message: String, status: Int = 200, extra: Map<String, Any?> = emptyMap()) =
        status to buildJsonObject {
            put("success", success)
            put("message", message)
            extra.forEach { (name, value) ->
                when (value) {
                    is Int -> put(name, value)
                    is String -> put(name, value)
                    is JsonArray -> put(name, value)
                }
            }
        }.toString()

    private fun isMac(id: String) = id.matches(Regex("[0-9A-F]{12}"))

    private fun backend(path: String, query: Map<String, String>, body: String): Pair<Int, String> {
        val json = request(body)
        val deviceId = json.text("deviceId")
        return when (path) {
            "/api/v2.0.0/trial_request/index.php" -> trial(query["action"], deviceId, json)
            // Licence: the device is known, but it has no trial and no plan, whatever it asks.
            "/api/v1/status_check/index.php" ->
                if (!isMac(deviceId)) 400 to """{"success":false,"message":"Invalid deviceId"}"""
                else 200 to buildJsonObject {
                    put("device_id_match", true)
                    put("trial_status", 0)
                    put("plan_status", 0)
                }.toString()
            // Licence: no credentials are ever handed out.
            "/api/v1/credentials_fetch/index.php" -> result(false, "No active trial or plan for this device", 403)
            "/api/v1/device_presence/index.php" -> presence(query["action"], json)
            "/api/v2.0.0/device_notifications/index.php" -> notifications(query["action"], deviceId, json)
            "/api/v2.0.0/payments/create_paypal_order.php" -> createOrder(json)
            "/api/v1/app_update/index.php" -> {
                val info = request(stubData("app_update.json"))
                200 to JsonObject(info + ("apk_url" to kotlinx.serialization.json.JsonPrimitive(
                    "https://backend.example/api/v1/app_update/tvplus-${info.text("version_name")}.apk"))).toString()
            }
            else -> when {
                path.startsWith("/api/v1/app_update/") && path.endsWith(".apk") ->
                    200 to "stand-in apk ${path.substringAfterLast('/')}"
                path == "/paypal/checkout" -> orders[query["token"]]?.let { (device, months) ->
                    200 to """{"order_id":"${query["token"]}","device_id":"$device","months":$months,"status":"CREATED"}"""
                } ?: result(false, "Unknown order", 404)
                else -> result(false, "Not found", 404)
            }
        }
    }

    private fun trial(action: String?, deviceId: String, json: JsonObject): Pair<Int, String> = when (action) {
        null -> {
            // The request is kept, but the licence stand-in grants no trial.
            if (isMac(deviceId)) trialRequests += deviceId
            result(false, "No trial is granted for this device")
        }
        "send_email_code" -> {
            val email = json.text("email")
            if (!isMac(deviceId) || !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
                result(false, "Invalid deviceId or email")
            } else {
                val code = (100000..999999).random().toString()
                emailCodes[deviceId] = code
                println("[BackendStub] e-mail code for $deviceId <$email>: $code")
                result(true, "Code sent", extra = mapOf("resendAfterSeconds" to 60))
            }
        }
        // Licence: no code is accepted.
        "verify_email_code" -> result(false, "Code not accepted")
        else -> result(false, "Unknown action", 400)
    }

    private fun presence(action: String?, json: JsonObject): Pair<Int, String> {
        val now = System.currentTimeMillis() / 1000
        sessions.entries.removeIf { now - it.value.lastSeen > ONLINE_WINDOW_SECONDS }
        if (action == "list_online") {
            val devices = buildJsonArray { sessions.values.forEach { add(it.record) } }
            return result(true, "ok", extra = mapOf("onlineCount" to sessions.size, "devices" to devices))
        }
        val deviceId = json.text("deviceId")
        val sessionId = json.text("sessionId")
        if (!isMac(deviceId) || sessionId.isEmpty()) return result(false, "Invalid deviceId or sessionId", 400)
        when (json.text("eventType")) {
            "start", "heartbeat" -> {
                val seen = json["timestampEpochSeconds"]?.jsonPrimitive?.longOrNull ?: now
                sessions[sessionId] = Session(buildJsonObject {
                    put("deviceId", deviceId)
                    put("sessionId", sessionId)
                    put("appVersion", json.text("appVersion"))
                    put("platform", json.text("platform").ifEmpty { "android" })
                    put("deviceType", json.text("deviceType"))
                    put("deviceModel", json.text("deviceModel"))
                    put("deviceName", json.text("deviceName"))
                    put("lastSeenEpochSeconds", seen)
                    put("isOnline", true)
                }, now)
            }
            "stop" -> sessions.remove(sessionId)
            else -> return result(false, "Unknown eventType", 400)
        }
        return result(true, "ok", extra = mapOf("onlineCount" to sessions.size))
    }

    private fun notifications(action: String?, deviceId: String, json: JsonObject): Pair<Int, String> {
        if (!isMac(deviceId)) return result(false, "Invalid deviceId", 400)
        val queue = notifications.getOrPut(deviceId) { mutableListOf() }
        return when (action) {
            "pending" -> result(true, "ok", extra = mapOf("notifications" to buildJsonArray {
                queue.forEach { n ->
                    add(buildJsonObject {
                        put("notificationId", n.id)
                        put("title", n.title)
                        put("message", n.message)
                        n.imageUrl?.let { put("imageUrl", it) }
                        put("createdAt", n.createdAt)
                    })
                }
            }))
            "ack" -> {
                val id = json["notificationId"]?.jsonPrimitive?.longOrNull
                if (id != null && queue.removeIf { it.id == id }) result(true, "Acknowledged")
                else result(false, "Notification not found", 404)
            }
            "register_push_token" -> {
                val token = json.text("pushToken")
                if (token.isEmpty()) result(false, "Missing pushToken", 400)
                else {
                    tokens[deviceId] = token
                    result(true, "Token registered")
                }
            }
            else -> result(false, "Unknown action", 400)
        }
    }

    private fun createOrder(json: JsonObject): Pair<Int, String> {
        val deviceId = json.text("device_id")
        val months = json["months"]?.jsonPrimitive?.intOrNull
        if (deviceId.isEmpty() || months == null || months !in 1..24) {
            return 400 to """{"error":"device_id and months (1-24) are required"}"""
        }
        val orderId = "STUB-%06d".format(ids.incrementAndGet())
        orders[orderId] = key(deviceId) to months
        return 200 to buildJsonObject {
            put("order_id", orderId)
            put("approval_url", "https://backend.example/paypal/checkout?token=$orderId")
        }.toString()
    }

    private fun mediaHost(path: String, query: Map<String, String>): Pair<Int, String> = when (path) {
        "/api/v2.0.0/payments/check_payment_status.php" -> {
            val paid = paidUntil[key(query["device_id"].orEmpty())]?.takeIf { !it.isBefore(LocalDate.now()) }
            200 to buildJsonObject {
                put("plan_status", if (paid != null) 1 else 0)
                paid?.let { put("plan_expired_date", it.toString()) }
            }.toString()
        }
        "/api/v1/channels/player_api_channellist.json" -> 200 to buildJsonArray {
            IptvData.channels.forEach { c ->
                add(buildJsonObject {
                    put("stream_id", c["stream_id"]!!.jsonPrimitive.int)
                    put("name", c.text("name"))
                    put("stream_icon", "https://media-host.example/images/live/${c.text("stream_id")}.png")
                    put("category_id", c.text("category_id"))
                })
            }
        }.toString()
        else -> result(false, "Not found", 404)
    }

    private fun streamingService(path: String): Pair<Int, String> =
        if (path != "/api/v1/channels/player_api_categorylist.json") result(false, "Not found", 404)
        else 200 to buildJsonArray {
            IptvData.liveCategories.forEach { cat ->
                add(buildJsonObject {
                    put("category_id", cat.text("category_id"))
                    put("category_name", cat.text("category_name"))
                    put("channelCount", IptvData.channels.count { it.text("category_id") == cat.text("category_id") })
                })
            }
        }.toString()

    /** The speed-test hosts and image paths: /__down?bytes=N gives N bytes; other paths small bodies. */
    private fun speedTest(exchange: HttpExchange, path: String, query: Map<String, String>) {
        when {
            path == "/__down" -> {
                val size = query["bytes"]?.toIntOrNull()?.coerceIn(0, 10_000_000) ?: 0
                exchange.reply(200, ByteArray(size), "application/octet-stream")
            }
            path.endsWith(".gif") -> exchange.reply(200, placeholderPng(0xFFFFFF, 1), "image/png")
            path.endsWith(".js") -> exchange.reply(200, "", "application/javascript")
            else -> exchange.reply(404, """{"success":false,"message":"Not found"}""")
        }
    }
}

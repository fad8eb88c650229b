// Stand-in for the Xtream-style IPTV panel whose address credentials_fetch hands out (server_urls), which can't be
// had here. Plain HTTP on 127.0.0.1 at a free port: player_api.php (user info, live / VOD / series categories and
// lists, VOD and series info, EPG computed around the time of the request), the stream URLs (/live/, /movie/,
// /series/, /timeshift/, HLS playlists with small bodies) and placeholder PNGs for every icon and cover it names.
// It answers from stubs/servers/data and logs every request. It plays nothing: stream bodies are a few bytes.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.Executors

/** The panel's data set, read once from stubs/servers/data. */
internal object IptvData {
    private fun load(name: String) = Json.parseToJsonElement(stubData(name)).jsonObject
    private val live by lazy { load("live.json") }
    private val vod by lazy { load("movies.json") }
    private val shows by lazy { load("series.json") }

    val liveCategories by lazy { live.list("categories") }
    val channels by lazy { live.list("channels") }
    val movieCategories by lazy { vod.list("categories") }
    val movies by lazy { vod.list("movies") }
    val seriesCategories by lazy { shows.list("categories") }
    val series by lazy { shows.list("series") }

    private fun JsonObject.list(name: String) = getValue(name).jsonArray.map { it.jsonObject }
}

internal fun JsonObject.text(name: String) = this[name]?.jsonPrimitive?.content.orEmpty()
internal fun JsonObject.number(name: String) = getValue(name).jsonPrimitive.int

object IptvPanelStub {
    const val USERNAME = "demo"
    const val PASSWORD = "secret"

    private const val ARCHIVE_SECONDS = 24 * 3600L
    private const val AHEAD_SECONDS = 12 * 3600L
    private val clock = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val shiftStart = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")

    private var baseUrl: String? = null
    private val log = mutableListOf<String>()

    /** Starts the panel once per JVM (later calls return the same address): "http://127.0.0.1:<port>". */
    @Synchronized
    fun start(): String = baseUrl ?: run {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50)
        server.createContext("/") { exchange -> guarded(exchange, ::handle) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-iptv").apply { isDaemon = true } }
        server.start()
        "http://127.0.0.1:${server.address.port}".also { baseUrl = it }
    }

    /** Every request's path and query, in the order they came. */
    fun requests(): List<String> = synchronized(log) { log.toList() }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        synchronized(log) { log += uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "") }
        val path = uri.path
        val parts = path.trim('/').split('/')
        when {
            path == "/player_api.php" -> api(exchange, parseQuery(uri.rawQuery))
            path.startsWith("/images/") -> exchange.reply(200, placeholderPng(IMAGE_COLOURS[parts[1]] ?: 0x757575), "image/png")
            path.startsWith("/hls/") -> hls(exchange, parts)
            parts.size >= 4 && parts[0] in setOf("live", "movie", "series", "timeshift") -> {
                if (parts[1] != USERNAME || parts[2] != PASSWORD) exchange.reply(403, "Forbidden", "text/plain")
                else stream(exchange, parts[0], parts.drop(3))
            }
            else -> exchange.reply(404, "Not found", "text/plain")
        }
    }

    private val IMAGE_COLOURS = mapOf("live" to 0x1E88E5, "movie" to 0xE53935, "series" to 0x43A047, "backdrop" to 0x8E24AA)

    private fun image(kind: String, id: Any) = "${start()}/images/$kind/$id.png"

    // ---- player_api.php ----

    private fun api(exchange: HttpExchange, query: Map<String, String>) {
        if (query["username"] != USERNAME || query["password"] != PASSWORD) {
            // What a panel answers for bad credentials, whatever the action.
            return exchange.reply(200, """{"user_info":{"auth":0}}""")
        }
        val category = query["category_id"]?.takeIf { it.isNotEmpty() }
        val answer: JsonElement = when (query["action"]) {
            null, "get_user_info" -> userInfo()
            "get_live_categories" -> categories(IptvData.liveCategories)
            "get_live_streams" -> JsonArray(IptvData.channels.withIndex()
                .filter { category == null || it.value.text("category_id") == category }
                .map { (index, c) -> liveStream(index, c) })
            "get_vod_categories" -> categories(IptvData.movieCategories)
            "get_vod_streams" -> JsonArray(IptvData.movies.withIndex()
                .filter { category == null || it.value.text("category_id") == category }
                .map { (index, m) -> vodStream(index, m) })
            "get_vod_info" -> IptvData.movies.find { it.text("stream_id") == query["vod_id"] }?.let(::vodInfo)
                ?: JsonArray(emptyList())
            "get_series_categories" -> categories(IptvData.seriesCategories)
            "get_series" -> JsonArray(IptvData.series.withIndex()
                .filter { category == null || it.value.text("category_id") == category }
                .map { (index, s) -> seriesItem(index, s) })
            "get_series_info" -> IptvData.series.find { it.text("series_id") == query["series_id"] }?.let(::seriesInfo)
                ?: JsonArray(emptyList())
            "get_short_epg" -> epg(query["stream_id"], shortOnly = true, limit = query["limit"]?.toIntOrNull() ?: 4)
            "get_simple_data_table" -> epg(query["stream_id"], shortOnly = false, limit = Int.MAX_VALUE)
            else -> JsonArray(emptyList())
        }
        exchange.reply(200, answer.toString())
    }

    private fun now() = Instant.now().epochSecond
    private fun format(epochSeconds: Long) = LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneOffset.UTC).format(clock)

    private fun userInfo(): JsonObject {
        val now = now()
        val port = start().substringAfterLast(':')
        return buildJsonObject {
            put("user_info", buildJsonObject {
                put("username", USERNAME)
                put("password", PASSWORD)
                put("message", "")
                put("auth", 1)
                put("status", "Active")
                put("exp_date", (now + 30 * 86400).toString())
                put("is_trial", "0")
                put("active_cons", "0")
                put("created_at", (now - 90 * 86400).toString())
                put("max_connections", "1")
                put("allowed_output_formats", buildJsonArray { add("m3u8"); add("ts") })
            })
            put("server_info", buildJsonObject {
                put("url", "127.0.0.1")
                put("port", port)
                put("server_protocol", "http")
                put("timezone", "UTC")
                put("timestamp_now", now)
                put("time_now", format(now))
            })
        }
    }

    private fun categories(list: List<JsonObject>) = JsonArray(list.map { c ->
        buildJsonObject {
            put("category_id", c.text("category_id"))
            put("category_name", c.text("category_name"))
            put("parent_id", 0)
        }
    })

    private fun liveStream(index: Int, c: JsonObject) = buildJsonObject {
        put("num", index + 1)
        put("name", c.text("name"))
        put("stream_type", "live")
        put("stream_id", c.number("stream_id"))
        put("stream_icon", image("live", c.text("stream_id")))
        put("epg_channel_id", c.text("epg_channel_id"))
        put("added", "1700000000")
        put("category_id", c.text("category_id"))
        put("custom_sid", "")
        put("tv_archive", c.number("tv_archive"))
        put("direct_source", "")
        put("tv_archive_duration", c.text("tv_archive_duration"))
    }

    private fun vodStream(index: Int, m: JsonObject) = buildJsonObject {
        put("num", index + 1)
        put("name", m.text("name"))
        put("stream_type", "movie")
        put("stream_id", m.number("stream_id"))
        put("stream_icon", image("movie", m.text("stream_id")))
        put("rating", m.text("rating"))
        put("rating_5based", (m.text("rating").toDoubleOrNull() ?: 0.0) / 2)
        put("added", m.text("added"))
        put("category_id", m.text("category_id"))
        put("container_extension", m.text("container_extension"))
        put("custom_sid", "")
        put("direct_source", "")
    }

    private fun vodInfo(m: JsonObject): JsonObject {
        val languages = m.getValue("audio").jsonArray.map { it.jsonPrimitive.content }
        val duration = m.text("duration")
        return buildJsonObject {
            put("info", buildJsonObject {
                put("movie_image", image("movie", m.text("stream_id")))
                put("backdrop_path", buildJsonArray { add(image("backdrop", m.text("stream_id"))) })
                put("plot", m.text("plot"))
                put("duration", duration)
                put("duration_secs", duration.split(':').fold(0) { total, part -> total * 60 + (part.toIntOrNull() ?: 0) })
                put("releasedate", m.text("releasedate"))
                put("director", m.text("director"))
                put("rating", m.text("rating"))
                put("genre", m.text("genre"))
                put("actors", m.text("actors"))
                put("cast", m.text("actors"))
                put("audio", buildJsonObject {
                    put("codec_name", "aac")
                    put("channels", 2)
                    put("tags", buildJsonObject { put("language", languages.first()) })
                })
            })
            put("movie_data", vodStream(IptvData.movies.indexOf(m), m))
        }
    }

    private fun seriesFields(builder: JsonObjectBuilder, s: JsonObject) = with(builder) {
        put("name", s.text("name"))
        put("cover", image("series", s.text("series_id")))
        put("plot", s.text("plot"))
        put("cast", s.text("cast"))
        put("director", s.text("director"))
        put("genre", s.text("genre"))
        put("releaseDate", s.text("releaseDate"))
        put("last_modified", "1700000000")
        put("rating", s.text("rating"))
        put("rating_5based", (s.text("rating").toDoubleOrNull() ?: 0.0) / 2)
        put("backdrop_path", buildJsonArray { add(image("backdrop", s.text("series_id"))) })
        put("youtube_trailer", s.text("youtube_trailer"))
        put("episode_run_time", s.text("episode_run_time"))
        put("category_id", s.text("category_id"))
    }

    private fun seriesItem(index: Int, s: JsonObject) = buildJsonObject {
        put("num", index + 1)
        put("series_id", s.number("series_id"))
        seriesFields(this, s)
    }

    private fun seriesInfo(s: JsonObject): JsonObject {
        val seasons = s.getValue("seasons").jsonArray.map { it.jsonObject }
        return buildJsonObject {
            put("seasons", JsonArray(seasons.map { season ->
                buildJsonObject {
                    put("air_date", season.text("air_date"))
                    put("episode_count", season.getValue("episodes").jsonArray.size)
                    put("id", season.number("season_number"))
                    put("name", season.text("name"))
                    put("overview", "")
                    put("season_number", season.number("season_number"))
                    put("cover", image("series", s.text("series_id")))
                }
            }))
            put("info", buildJsonObject {
                seriesFields(this, s)
                // Also under the names the app's SeriesInfo reads.
                put("actors", s.text("cast"))
                put("releasedate", s.text("releaseDate"))
            })
            put("episodes", buildJsonObject {
                seasons.forEach { season ->
                    val number = season.number("season_number")
                    put(number.toString(), JsonArray(season.getValue("episodes").jsonArray.withIndex().map { (index, element) ->
                        val e = element.jsonObject
                        buildJsonObject {
                            put("id", e.text("id"))
                            put("episode_num", index + 1)
                            put("title", "${s.text("name")} - S%02dE%02d - ${e.text("title")}".format(number, index + 1))
                            put("container_extension", e.text("container_extension"))
                            put("info", buildJsonObject {
                                put("movie_image", image("series", s.text("series_id")))
                                put("plot", e.text("plot"))
                                put("duration", e.text("duration"))
                                put("releasedate", season.text("air_date"))
                                put("rating", s.text("rating"))
                            })
                            put("custom_sid", "")
                            put("added", "1700000000")
                            put("season", number)
                            put("direct_source", "")
                        }
                    }))
                }
            })
        }
    }

    // ---- EPG: a channel's programmes repeat in fixed slots; the slots around "now" are made per request ----

    private fun epg(streamId: String?, shortOnly: Boolean, limit: Int): JsonObject {
        val now = now()
        val channel = IptvData.channels.find { it.text("stream_id") == streamId }
        val titles = channel?.get("programmes")?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        val listings = if (channel == null || titles.isEmpty() || channel.text("epg_channel_id").isEmpty()) emptyList() else {
            val slot = channel.number("slot_minutes") * 60L
            val archive = channel.number("tv_archive") == 1
            val first = if (shortOnly) now / slot * slot else (now - ARCHIVE_SECONDS) / slot * slot
            generateSequence(first) { it + slot }.takeWhile { it < now + AHEAD_SECONDS }.take(limit).map { start ->
                val stop = start + slot
                val title = titles[((start / slot) % titles.size).toInt()]
                buildJsonObject {
                    put("id", "${channel.text("stream_id")}${start / slot}")
                    put("epg_id", channel.text("stream_id"))
                    put("title", base64(title))
                    put("lang", "en")
                    put("start", format(start))
                    put("end", format(stop))
                    put("stop", format(stop))
                    put("description", base64("$title on ${channel.text("name")}."))
                    put("channel_id", channel.text("epg_channel_id"))
                    put("start_timestamp", start)
                    put("stop_timestamp", stop)
                    put("now_playing", if (start <= now && now < stop) 1 else 0)
                    put("has_archive", if (archive && start < now && start >= now - ARCHIVE_SECONDS) 1 else 0)
                }
            }.toList()
        }
        return buildJsonObject {
            put("epg_listings", JsonArray(listings))
            put("timezone", "UTC")
            put("timestamp_now", now)
        }
    }

    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    // ---- streams ----

    /** [rest] is what follows /kind/user/password/: the id with its extension, or duration/start/id for timeshift. */
    private fun stream(exchange: HttpExchange, kind: String, rest: List<String>) {
        val file = rest.last()
        val id = file.substringBefore('.')
        val ext = file.substringAfter('.', "")
        val known = when (kind) {
            "live" -> IptvData.channels.any { it.text("stream_id") == id }
            "movie" -> IptvData.movies.any { it.text("stream_id") == id }
            "series" -> IptvData.series.any { s ->
                s.getValue("seasons").jsonArray.any { season ->
                    season.jsonObject.getValue("episodes").jsonArray.any { it.jsonObject.text("id") == id }
                }
            }
            else -> archived(id, rest.dropLast(1))
        }
        if (!known) return exchange.reply(404, "Not found", "text/plain")
        if (ext != "m3u8") return media(exchange, ext)
        val movie = IptvData.movies.find { it.text("stream_id") == id }
        val languages = movie?.getValue("audio")?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        val playlist = if (kind == "movie" && languages.size > 1) {
            // A master playlist with one audio rendition per language.
            buildString {
                append("#EXTM3U\n#EXT-X-VERSION:4\n")
                languages.forEachIndexed { index, language ->
                    append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"${language.uppercase()}\",LANGUAGE=\"$language\",")
                    append("DEFAULT=${if (index == 0) "YES" else "NO"},AUTOSELECT=YES,CHANNELS=\"2\",URI=\"/hls/$kind/$id/audio_$language.m3u8\"\n")
                }
                append("#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"audio\"\n")
                append("/hls/$kind/$id/video.m3u8\n")
            }
        } else mediaPlaylist(kind, id, live = kind == "live")
        exchange.reply(200, playlist, "application/vnd.apple.mpegurl")
    }

    /** A timeshift request names a start (yyyy-MM-dd:HH-mm) and a duration in minutes, in either order. */
    private fun archived(id: String, times: List<String>): Boolean {
        val channel = IptvData.channels.find { it.text("stream_id") == id } ?: return false
        if (channel.number("tv_archive") != 1 || times.size != 2) return false
        val start = times.firstNotNullOfOrNull {
            runCatching { LocalDateTime.parse(it, shiftStart).toEpochSecond(ZoneOffset.UTC) }.getOrNull()
        } ?: return false
        val now = now()
        return start < now && start >= now - ARCHIVE_SECONDS - 3600
    }

    private fun hls(exchange: HttpExchange, parts: List<String>) {
        if (parts.last().endsWith(".m3u8")) {
            exchange.reply(200, mediaPlaylist(parts[1], parts.getOrElse(2) { "0" }, live = false), "application/vnd.apple.mpegurl")
        } else media(exchange, "ts")
    }

    private fun mediaPlaylist(kind: String, id: String, live: Boolean) = buildString {
        val sequence = if (live) now() / 6 else 0
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:$sequence\n")
        for (n in sequence until sequence + 3) append("#EXTINF:6.0,\n/hls/$kind/$id/$n.ts\n")
        if (!live) append("#EXT-X-ENDLIST\n")
    }

    /** A few bytes standing for a stream: MPEG-TS null packets, or a tagged blob for a file container. */
    private fun media(exchange: HttpExchange, ext: String) {
        val body = if (ext == "" || ext == "ts") {
            ByteArray(188 * 16) { i -> when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 2 -> 0xFF.toByte().toInt(); 3 -> 0x10; else -> 0xFF }.toByte() }
        } else "stand-in $ext file".toByteArray()
        if (exchange.requestMethod == "HEAD") exchange.responseHeaders.set("Content-Length", body.size.toString())
        exchange.reply(200, body, if (ext == "" || ext == "ts") "video/mp2t" else "video/$ext")
    }
}

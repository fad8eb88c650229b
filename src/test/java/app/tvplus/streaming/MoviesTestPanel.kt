/*
 * Answers the Movies tests' HTTP calls through the test client. player_api.php returns two
 * categories of two movies each, and vod info for any id; one manifest path returns an HLS
 * playlist with two audio renditions, and every other path gets 404. Each request's path and query
 * is recorded in requests. signIn clears that record and then loads credentials that point at
 * SERVER.
 */
package app.tvplus.streaming

import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import java.util.Collections
import kotlinx.coroutines.runBlocking

/** A test's own panel answers (MockEngine) for the Movies tests: two categories, vod info, HLS manifests. */
object MoviesTestPanel {
    const val SERVER = "http://panel.test"
    /**
     * The list is synchronized because the client records requests from its own coroutines while
     * the tests read it from the test thread.
     */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private fun movie(id: Int, name: String, category: String, ext: String) =
        """{"stream_id":$id,"name":"$name","stream_icon":"","category_id":"$category","container_extension":"$ext"}"""

    /**
     * Keyed by category_id; an unknown or missing id gets an empty list.
     */
    private val streams = mapOf(
        "1" to "[${movie(11, "Matrix", "1", "mkv")},${movie(12, "Heat", "1", "mp4")}]",
        "2" to "[${movie(21, "Matrimony", "2", "m3u8")},${movie(22, "Casino", "2", "mp4")}]"
    )

    /**
     * A single variant refers to the audio group, which holds two renditions, one per language.
     */
    private const val TWO_AUDIO_MANIFEST = "#EXTM3U\n" +
        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",URI=\"en.m3u8\"\n" +
        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"pt\",NAME=\"Portugues\",URI=\"pt.m3u8\"\n" +
        "#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO=\"aud\"\nvideo.m3u8\n"

    val client = testClient { request ->
        val url = request.url
        // encodedQuery is appended even when it is empty, which leaves a bare "?" at the end.
        requests += url.encodedPath + "?" + url.encodedQuery
        when {
            // Vod info echoes the requested vod_id and always reports mkv, whatever extension the
            // movie lists.
            url.encodedPath == "/player_api.php" -> when (url.parameters["action"]) {
                "get_vod_categories" -> respondJson("""[{"category_id":"1","category_name":"Action"},{"category_id":"2","category_name":"Drama"}]""")
                "get_vod_streams" -> respondJson(streams[url.parameters["category_id"]] ?: "[]")
                "get_vod_info" -> respondJson(
                    """{"info":{"plot":"A hacker learns the truth.","genre":"Sci-Fi","rating":"8.7"},""" +
                        """"movie_data":{"stream_id":${url.parameters["vod_id"]},"container_extension":"mkv"}}"""
                )
                else -> respondJson("[]")
            }
            // Only stream 21, whose extension is m3u8, has a manifest to fetch.
            url.encodedPath == "/movie/demo/secret/21.m3u8" -> respond(TWO_AUDIO_MANIFEST)
            else -> respond("not found", HttpStatusCode.NotFound)
        }
    }

    /** Loads credentials the way the app does, from the test's own credentials_fetch answer. */
    fun signIn() {
        // Cleared first, so a test sees only the requests made after its own sign-in.
        requests.clear()
        runBlocking { Credentials.loadFromDatabase(TrialRequestService(credentialsResponder(SERVER)), "AABBCCDDEEFF") }
    }
}

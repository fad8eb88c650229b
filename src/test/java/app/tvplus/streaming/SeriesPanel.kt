/*
 * Serves canned panel JSON for the view-model tests and pumps Robolectric loopers until a
 * condition holds. answer picks a body by the action query parameter, so a MockEngine handler can
 * route every request through it. settle is what every asynchronous assertion waits on: it
 * advances the main looper's clock while background work runs in real time.
 */
package app.tvplus.streaming

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The view-model tests' own panel answers (categories with an Arabic one, series shared by categories, seasons in odd order), by player_api.php action. */
object SeriesPanel {
    /**
     * Categories 11 and 12 both list series 3, so a merged list sees it twice. The last_modified
     * values 300, 300, 200, 100 and 50 give the newest-first order 3, 3, 2, 1, 4.
     */
    private val seriesByCategory = mapOf(
        "10" to """[{"series_id":1,"name":"Desert Saga","category_id":"10","last_modified":"100"}]""",
        "11" to """[{"series_id":2,"name":"Laugh Track","category_id":"11","last_modified":"200"},
                    {"series_id":3,"name":"Saga of Fun","category_id":"11","last_modified":"300"}]""",
        "12" to """[{"series_id":3,"name":"Saga of Fun","category_id":"12","last_modified":"300"},
                    {"series_id":4,"name":"Action Saga","category_id":"12","last_modified":"50"}]""",
    )
    /**
     * Series 7 lists its seasons as 2, 1, 0, with season 0 unnamed. Its episodes are out of number
     * order, one extension is mixed case and episode 103 has no episode_num. Series 8 has episodes
     * but no seasons.
     */
    private val seriesInfo = mapOf(
        "7" to """{"info":{"plot":"Plot of seven","genre":"Drama","backdrop_path":["http://img.test/b.jpg"]},
            "seasons":[{"season_number":2,"name":"Season 2"},{"season_number":1,"name":"Season 1"},{"season_number":0,"name":""}],
            "episodes":{"2":[{"id":"201","episode_num":2,"title":"Two two","container_extension":"mp4"},{"id":"200","episode_num":1,"title":"Two one","container_extension":"mp4"}],
                        "1":[{"id":"102","episode_num":2,"title":"One two","container_extension":"mp4"},{"id":"101","episode_num":1,"title":"One one","container_extension":"Mkv"},{"id":"103","title":""}]}}""",
        "8" to """{"info":{},"seasons":[],"episodes":{"3":[{"id":"302","episode_num":2,"title":"B"},{"id":"301","episode_num":1,"title":"A"}]}}""",
    )

    /**
     * Unknown category ids get an empty array, unknown series ids an empty object, and any other
     * action the bare literal false.
     */
    fun answer(params: Map<String, String?>): String = when (params["action"]) {
        "get_series_categories" ->
            """[{"category_id":"10","category_name":"دراما"},{"category_id":"11","category_name":"Comedy"},{"category_id":"12","category_name":"Action"}]"""
        "get_series" -> seriesByCategory[params["category_id"]] ?: "[]"
        "get_series_info" -> seriesInfo[params["series_id"]] ?: "{}"
        else -> "false"
    }
}

/** Runs the main looper (and its clock) until the condition holds, failing after 10 s. */
fun settle(what: String, condition: () -> Boolean) {
    // The deadline uses wall-clock time, not the looper's clock, so only 10 s of real waiting
    // fails the assertion.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        // Each pass moves the main looper's clock 100 ms so delayed posts fire and drains every
        // other looper. It then sleeps 10 ms of real time so background threads can advance before
        // the condition is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        Thread.sleep(10)
    }
}

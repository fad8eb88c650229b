/*
 * Launches PlayerActivity with intents of the kind the screens build, and uses the panel's request
 * log to check which stream URLs it tries and in what order: a movie, the next movie candidate
 * after a failure, and catch-up candidates followed by one replay and an MPEG-TS form. It also
 * checks that back finishes the activity and releases the shared player. Finally it calls the
 * top-level helpers directly: the one that builds the TS fallback URL, the one that picks the
 * current URL and the ones that advance candidates. Expected paths are matched in order, with
 * other requests allowed in between.
 */
package app.tvplus.streaming

import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.IptvPanelStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /** The IPTV panel stand-in: a known stream id is served, an unknown one answers 404. */
    private val base = IptvPanelStub.start()
    /**
     * This is the path segment that follows /movie or /timeshift in every requested path.
     */
    private val account = "${IptvPanelStub.USERNAME}/${IptvPanelStub.PASSWORD}"
    private fun requests() = IptvPanelStub.requests()

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs before each test, so the activity starts in English.
     */
    @Before
    fun language() = AppLanguageStore.saveAndApply(ApplicationProvider.getApplicationContext(), "en")

    /**
     * A String becomes a string extra; any other value is taken as a list of strings and stored as
     * a string ArrayList, which is how candidate lists are passed.
     */
    private fun intent(vararg extras: Pair<String, Any>) =
        Intent(ApplicationProvider.getApplicationContext(), PlayerActivity::class.java).apply {
            extras.forEach { (key, value) ->
                @Suppress("UNCHECKED_CAST")
                when (value) {
                    is String -> putExtra(key, value)
                    else -> putStringArrayListExtra(key, ArrayList(value as List<String>))
                }
            }
        }

    /** Idles the main looper (advancing the clock) until [paths] were requested in this order, within 15 s. */
    private fun awaitRequests(vararg paths: String) {
        val deadline = System.currentTimeMillis() + 15_000
        fun seen(): Boolean {
            // Each search starts just after the previous match, so every path must come after the
            // one before it; for paths a, b, b the log must hold a, then b twice after it.
            var from = 0
            return paths.all { path ->
                val at = requests().drop(from).indexOf(path)
                if (at >= 0) from += at + 1
                at >= 0
            }
        }
        while (!seen() && System.currentTimeMillis() < deadline) {
            // idleFor moves the looper clock forward 100 ms so that scheduled retries run, and the
            // sleep gives the network threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue("expected ${paths.toList()} in order, got ${requests()}", seen())
    }

    @Test
    fun movieIntentRequestsMovieUrlAndShowsTitleAndInfo() {
        ActivityScenario.launch<PlayerActivity>(
            intent("movie_url" to "$base/movie/$account/2001.mp4", "movie_title" to "Big River", "media_type" to "movie", "info_plot" to "A long river.")
        ).use {
            awaitRequests("/movie/$account/2001.mp4")
            // The title and plot extras are shown as text.
            compose.onNodeWithText("Big River").assertExists()
            compose.onNodeWithText("A long river.").assertExists()
        }
    }

    @Test
    fun failingMovieCandidateMovesToNext() {
        // The panel does not know stream 9021, so that request fails and 2002 must be requested
        // after it.
        ActivityScenario.launch<PlayerActivity>(
            intent(
                "movie_url" to "$base/movie/$account/9021.mkv", "media_type" to "movie", "movie_title" to "M",
                "movie_url_candidates" to listOf("$base/movie/$account/9021.mkv", "$base/movie/$account/2002.mp4")
            )
        ).use { awaitRequests("/movie/$account/9021.mkv", "/movie/$account/2002.mp4") }
    }

    /** Next candidate, then one replay of the last one, then its MPEG-TS form, as the listener orders them. */
    @Test
    fun catchupCandidatesAdvanceThenReplayThenTsFallback() {
        // Stream ids the panel does not know, so every attempt fails.
        val first = "$base/timeshift/$account/60/2026-12-15:10-00/9007"
        val second = "$base/timeshift/$account/2026-12-15:10-00/60/9008"
        ActivityScenario.launch<PlayerActivity>(
            intent("movie_url" to first, "media_type" to "catchup", "movie_title" to "News • Bulletin", "catchup_url_candidates" to listOf(first, second))
        ).use {
            // The expected order is the first candidate, then the second, then the second again as
            // the single replay, then the second with .ts.
            awaitRequests(
                "/timeshift/$account/60/2026-12-15:10-00/9007",
                "/timeshift/$account/2026-12-15:10-00/60/9008",
                "/timeshift/$account/2026-12-15:10-00/60/9008",
                "/timeshift/$account/2026-12-15:10-00/60/9008.ts"
            )
        }
    }

    @Test
    fun backFinishesAndReleasesThePlayer() {
        // setup() takes the activity through create, start and resume, which creates the player.
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent("movie_url" to "$base/movie/$account/2003.mp4", "media_type" to "movie")).setup()
        // The player is captured before back is pressed, so its release can be checked afterwards.
        val player = PlayerActivity.activeExoPlayer!!
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(controller.get().isFinishing)
        // Finishing alone does not end the lifecycle; only after pause, stop and destroy is the
        // player expected to be released and the static field cleared.
        controller.pause().stop().destroy()
        assertTrue(player.isReleased)
        assertNull(PlayerActivity.activeExoPlayer)
    }

    @Test
    fun candidateAndTsFallbackRules() {
        // A .m3u8 suffix becomes .ts, and a timeshift path without an extension gets .ts before
        // its query; an existing .ts, a movie path and an empty string all give null.
        assertEquals("http://h/live/u/p/5.ts", buildTsFallbackUrl("http://h/live/u/p/5.m3u8"))
        assertEquals("http://h/timeshift/u/p/60/s/5.ts?x=1", buildTsFallbackUrl("http://h/timeshift/u/p/60/s/5?x=1"))
        assertNull(buildTsFallbackUrl("http://h/live/u/p/5.ts"))
        assertNull(buildTsFallbackUrl("http://h/movie/u/p/5.mp4"))
        assertNull(buildTsFallbackUrl(""))

        // With no candidate at the index, the intent's URL plays; catch-up reads its own list.
        val zero = mutableStateOf(0)
        // A movie with no candidates falls back to the intent URL m; catch-up takes index 0 of its
        // own list, and with an empty catch-up list it also falls back to m.
        assertEquals("m", currentPlaybackUrl("movie", emptyList(), zero, listOf("c"), zero, "m"))
        assertEquals("c", currentPlaybackUrl("catchup", listOf("p"), zero, listOf("c"), zero, "m"))
        assertEquals("m", currentPlaybackUrl("catchup", listOf("p"), zero, emptyList(), zero, "m"))

        // No candidate is left after the last one, and each list belongs to its own media type.
        val player = ExoPlayerManager.createPlayer(ApplicationProvider.getApplicationContext())
        val flag = { mutableStateOf(false) }
        val last = mutableStateOf(1)
        // Index 1 is the last of two movie candidates, so there is no next one and the call
        // returns false.
        assertFalse(
            advancePlaybackCandidate("movie", last, listOf("a", "b"), flag(), mutableStateOf(0L), mutableStateOf(0L),
                androidx.compose.runtime.mutableLongStateOf(0L), flag(), mutableStateOf(null), emptyList(), zero, "a", player, "t")
        )
        // A movie advance called for catch-up media returns false.
        assertFalse(
            advancePlaybackCandidate("catchup", mutableStateOf(0), listOf("a", "b"), flag(), mutableStateOf(0L), mutableStateOf(0L),
                androidx.compose.runtime.mutableLongStateOf(0L), flag(), mutableStateOf(null), emptyList(), zero, "a", player, "t")
        )
        // A catch-up advance called for movie media returns false as well.
        assertFalse(
            advanceCatchupCandidate("movie", mutableStateOf(0), listOf("a", "b"), flag(), flag(), flag(),
                androidx.compose.runtime.mutableLongStateOf(0L), flag(), mutableStateOf(null), "a", player, "t")
        )
        // The failed advance left the index at 1.
        assertEquals(1, last.value)
        ExoPlayerManager.releasePlayer(player)
    }
}

/*
 * Drives the series list and detail screens through Compose semantics under Robolectric, against
 * IptvPanelStub, with credentials granted in setup by a credentialsResponder that points at the
 * stub's address. Each step acts on a node, then settle pumps loopers until the expected text
 * appears. Started activities are read from the activity's shadow. Downloads are moved along by
 * editing the shadowed DownloadManager's requests. Credentials are cleared after each test, so the
 * next one starts ungranted.
 */
package app.tvplus.streaming

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.IptvPanelStub

/** The series screens as a user drives them with the IPTV stand-in, behind the licence check: the test grants the credentials itself. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SeriesScreensTest {
    /**
     * An empty compose rule is used because each test launches its own activity through
     * ActivityScenario, and the rule only reads its semantics.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun credentials() {
        // English is applied before launch so the literal labels asserted below match.
        AppLanguageStore.saveAndApply(context, "en")
        // The responder grants whatever device id is sent, since it only looks at the request
        // path.
        runBlocking { Credentials.loadFromDatabase(TrialRequestService(credentialsResponder(IptvPanelStub.start())), "AABBCCDDEEFF") }
    }

    @After
    fun clear() = Credentials.clear()

    private val S1E1 = "Harbour Town - S01E01 - Arrival"
    private val S2E1 = "Harbour Town - S02E01 - Return"

    /**
     * Counts matches instead of asserting, so it can be polled inside settle without throwing
     * while nothing matches yet.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun categoriesWithCountsACategorysSeriesSearchAndOpeningASeries() {
        ActivityScenario.launch(SeriesActivity::class.java).use { scenario ->
            settle("counts") {
                // A category row carries its name and its count as separate text on one node, so
                // both must match together: Drama should show 2 series and Animation 1.
                rule.onAllNodes(hasText("Drama") and hasText("2")).fetchSemanticsNodes().isNotEmpty() &&
                    rule.onAllNodes(hasText("Animation") and hasText("1")).fetchSemanticsNodes().isNotEmpty()
            }
            rule.onNode(hasText("Animation") and hasText("1")).assertExists()
            rule.onNodeWithText("RECENTLY ADDED").assertExists()
            // The first category's own load ends before another is picked.
            settle("recently added") { shown("Harbour Town") }
            rule.onNodeWithText("Animation").performClick()
            settle("animation") { shown("Pixel Pals") && !shown("Harbour Town") }

            rule.onNodeWithText("Search").performClick()
            // Three characters is enough for search to run across categories. "our" matches
            // Harbour Town and Office Hours but not Pixel Pals.
            rule.onNode(hasSetTextAction()).performTextInput("our")
            settle("search") { shown("Harbour Town") && shown("Office Hours") && !shown("Pixel Pals") }

            rule.onNodeWithText("Office Hours").performClick()
            // nextStartedActivity takes the intent the activity started, so it is read only after
            // the click; 3002 is the id expected for Office Hours.
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivity
                assertEquals(SeriesDetailActivity::class.java.name, started.component?.className)
                assertEquals(3002, started.getIntExtra(SeriesDetailActivity.EXTRA_SERIES_ID, 0))
            }
        }
    }

    @Test
    fun seasonsEpisodesInlinePlayFullScreenFavouriteAndAnEpisodeDownload() {
        val intent = Intent(context, SeriesDetailActivity::class.java)
            .putExtra(SeriesDetailActivity.EXTRA_SERIES_ID, 3001)
            .putExtra(SeriesDetailActivity.EXTRA_SERIES_NAME, "Harbour Town")
        // Episode rows are labelled with their number and a dot. The first and third episodes of
        // season 1 and the Season 2 tab must all be present before the tab is clicked.
        ActivityScenario.launch<SeriesDetailActivity>(intent).use { scenario ->
            settle("episodes") { shown("1. $S1E1") && shown("3. Harbour Town - S01E03 - Low Tide") && shown("Season 2") }
            rule.onNodeWithText("Season 2").performClick()
            settle("season 2") { shown("1. $S2E1") }

            rule.onNodeWithText("1. $S2E1").performClick()
            // Inline play is confirmed by the stub having received a request for the episode's
            // file, id 30021 with its mkv extension. waitForIdle between checks lets the player
            // issue that request.
            settle("inline play") { rule.waitForIdle(); IptvPanelStub.requests().any { "/series/demo/secret/30021.mkv" in it } }
            rule.onNodeWithText("Full screen").performClick()
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivity
                assertEquals(PlayerActivity::class.java.name, started.component?.className)
                assertTrue(started.getStringExtra("movie_url")!!.endsWith("/series/demo/secret/30021.mkv"))
                assertEquals("series", started.getStringExtra("media_type"))
                assertEquals(S2E1, started.getStringExtra("info_episode_title"))
                assertEquals(1, started.getStringArrayListExtra("movie_url_candidates")!!.size)
            }

            rule.onNodeWithText("Add to favorites").performClick()
            settle("favourite") { shown("Remove from favorites") }
            assertEquals(listOf(3001), FavoritePersistence(context).loadFavorites().map { it.seriesId })
            assertEquals(listOf(3001), FavoritePersistence(context).loadRecentlyPlayed().map { it.series.seriesId })

            val downloads = context.getSystemService(DownloadManager::class.java)!!
            val manager = shadowOf(downloads)
            // This is re-queried on each call because a re-queued download gets a new id.
            // moveToFirst reads the only row, since one download runs at a time.
            val request = {
                val id = downloads.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
                shadowOf(manager.getRequest(id))
            }
            // Save is matched inside episode 1's row so no other row's Save is clicked; Download
            // then confirms the choice.
            rule.onNode(hasText("Save") and hasAnyAncestor(hasText("1. $S2E1"))).performClick()
            rule.onNodeWithText("Download").performClick()
            settle("queued") { manager.requestCount == 1 }
            // 250 of 1000 bytes must show as 25% on the episode row.
            request().apply { status = DownloadManager.STATUS_RUNNING; totalSize = 1000; bytesSoFar = 250 }
            settle("progress") { shown("25%") }
            // Tapping the percentage offers Cancel download. After cancelling, no request remains
            // and the screen is back to two Save labels.
            rule.onNodeWithText("25%").performClick()
            rule.onNodeWithText("Cancel download").performClick()
            settle("cancelled") { manager.requestCount == 0 && rule.onAllNodesWithText("Save").fetchSemanticsNodes().size == 2 }

            rule.onNode(hasText("Save") and hasAnyAncestor(hasText("1. $S2E1"))).performClick()
            rule.onNodeWithText("Download").performClick()
            settle("queued again") { manager.requestCount == 1 }
            // A successful request makes the row read Saved and records episode 30021 as a
            // downloaded series episode.
            request().apply { status = DownloadManager.STATUS_SUCCESSFUL; totalSize = 1000; bytesSoFar = 1000 }
            settle("saved") { shown("Saved") }
            assertEquals(listOf("30021"), MovieDataRepository(context).loadDownloadedSeriesEpisodes().map { it.episode.id })
        }
    }
}

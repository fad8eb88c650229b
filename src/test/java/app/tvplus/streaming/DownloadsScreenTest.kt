/*
 * Tests DownloadActivity against downloads recorded through MovieDataRepository in the app's files
 * directory. Each test writes small files, records them as a movie or a series episode, launches
 * the activity and walks the UI. Playing an entry must start PlayerActivity with the file URI as
 * movie_url. Deleting through the confirmation dialog must remove the entry, the file and the
 * repository record. English is set before each test so the visible texts match.
 */
package app.tvplus.streaming

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = MovieDataRepository(app)

    @Before
    fun language() = AppLanguageStore.saveAndApply(app, "en")

    /**
     * Gives the file real content on disk, so the deletion tests can show that exists() turns
     * false.
     */
    private fun savedFile(name: String) = File(app.filesDir, name).apply { writeText("video") }

    private fun assertPlayerStartedOn(file: File) {
        // nextStartedActivity consumes the recorded intent, so each call checks exactly one
        // launch.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertEquals(Uri.fromFile(file).toString(), started.getStringExtra("movie_url"))
    }

    @Test
    fun movieIsListedPlayedFromItsFileAndDeleted() {
        val file = savedFile("night-train.mp4")
        repository.saveDownloadedMovie(Movie(streamId = 5, name = "Night Train", streamIcon = ""), Uri.fromFile(file))
        ActivityScenario.launch(DownloadActivity::class.java).use {
            // A tap on the title opens the movie's actions, from which Play starts the player; a
            // second tap then offers Delete.
            compose.onNodeWithText("Night Train").performClick()
            compose.onNodeWithText("Play").performClick()
            assertPlayerStartedOn(file)

            compose.onNodeWithText("Night Train").performClick()
            compose.onNodeWithText("Delete").performClick()
            compose.onNodeWithText("Delete “Night Train” from this device?").assertExists()
            // This second Delete is the dialog's confirm button; the first one opened the dialog.
            compose.onNodeWithText("Delete").performClick()
            compose.onNodeWithText("Night Train").assertDoesNotExist()
            compose.onNodeWithText("No downloads yet").assertExists()
        }
        // Checked after the scenario has closed: deleting removes both the file and the stored
        // record.
        assertFalse(file.exists())
        assertTrue(repository.loadDownloadedMovies().isEmpty())
    }

    @Test
    fun seriesEpisodeIsListedBySeasonPlayedAndDeleted() {
        val file = savedFile("storm.mkv")
        repository.saveDownloadedSeriesEpisode(
            Series(seriesId = 9, name = "Harbour Lights"),
            Episode(id = "901", episodeNumber = 3, title = "The Storm", seasonId = 2),
            Uri.fromFile(file)
        )
        ActivityScenario.launch(DownloadActivity::class.java).use {
            // Series sit on their own tab, grouped by series and then by season, and tapping an
            // episode line plays it straight away.
            compose.onNodeWithText("Series").performClick()
            compose.onNodeWithText("Harbour Lights").performClick()
            compose.onNodeWithText("Season 2").performClick()
            compose.onNodeWithText("Episode 3 · The Storm").performClick()
            assertPlayerStartedOn(file)

            compose.onNodeWithContentDescription("Delete episode").performClick()
            compose.onNodeWithText("Delete").performClick()
            compose.onNodeWithText("Episode 3 · The Storm").assertDoesNotExist()
            compose.onNodeWithText("No downloads yet").assertExists()
        }
        assertFalse(file.exists())
        assertTrue(repository.loadDownloadedSeriesEpisodes().isEmpty())
    }

    @Test
    fun seasonDeleteRemovesAllItsEpisodes() {
        val files = listOf(savedFile("e1.mkv"), savedFile("e2.mkv"))
        val series = Series(seriesId = 9, name = "Harbour Lights")
        // Two episodes of season 1 with ids 900 and 901, numbered 1 and 2.
        files.forEachIndexed { i, file ->
            repository.saveDownloadedSeriesEpisode(series, Episode(id = "90$i", episodeNumber = i + 1, title = "Part $i", seasonId = 1), Uri.fromFile(file))
        }
        ActivityScenario.launch(DownloadActivity::class.java).use {
            compose.onNodeWithText("Series").performClick()
            compose.onNodeWithText("Harbour Lights").performClick()
            compose.onNodeWithContentDescription("Delete season").performClick()
            // The prompt counts both episodes of the season.
            compose.onNodeWithText("Delete season 1 (2 episodes) from this device?").assertExists()
            compose.onNodeWithText("Delete").performClick()
            compose.onNodeWithText("No downloads yet").assertExists()
        }
        assertTrue(files.none { it.exists() })
        assertTrue(repository.loadDownloadedSeriesEpisodes().isEmpty())
    }

    @Test
    fun emptyDownloadsShowEmpty() {
        ActivityScenario.launch(DownloadActivity::class.java).use {
            compose.onNodeWithText("No downloads yet").assertExists()
            // The Series tab shows the same empty text as the movie list.
            compose.onNodeWithText("Series").performClick()
            compose.onNodeWithText("No downloads yet").assertExists()
        }
    }
}

/*
 * Drives MoviesActivity through Compose on an 800×480 Robolectric screen and checks category
 * order, category filtering, search, starting playback, favourites, the multi-audio badge and
 * downloads. The sign-in rule has order 0 and the activity rule has order 1, so credentials are in
 * place before the screen's first load; the sign-in rule clears them after each test. Nodes are
 * found by substring text, and every wait runs up to 15 s on the real clock because the screen
 * loads its data off the main thread. The download test replaces the activity content with its own
 * view model, wired to MoviesTestPanel's client.
 */
package app.tvplus.streaming

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.provider.DocumentsContract
import androidx.activity.compose.setContent
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import stubs.IptvPanelStub

/** MoviesActivity as a new user meets it: credentials from the test's own responder, the panel stand-in behind them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class MoviesScreenTest {
    /**
     * Order 0 makes this rule run before the activity rule below creates MoviesActivity, so the
     * activity never starts signed out.
     */
    @get:Rule(order = 0)
    val signIn = object : ExternalResource() {
        override fun before() {
            // English is fixed first, so the labels the tests match by text, such as "Play" or
            // "Add to favorites", are the English ones.
            AppLanguageStore.saveAndApply(ApplicationProvider.getApplicationContext(), "en")
            // runBlocking waits until the credentials, fetched through the responder that points
            // at the panel's address, are loaded.
            runBlocking { Credentials.loadFromDatabase(TrialRequestService(credentialsResponder(IptvPanelStub.start())), "AABBCCDDEEFF") }
        }

        // Clearing after each test means the next test's sign-in starts from an empty state.
        override fun after() = Credentials.clear()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MoviesActivity>()

    /**
     * Polls the semantics tree until some node contains the text; waitUntil throws after 15 s,
     * which fails the test.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * This is the opposite of waitFor: it returns once no node contains the text, which confirms
     * that a list was replaced.
     */
    private fun gone(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    /**
     * The wait comes first because onNodeWithText fails at once if the node is not there yet; it
     * also fails if more than one node matches the substring.
     */
    private fun click(text: String) {
        waitFor(text)
        rule.onNodeWithText(text, substring = true).performClick()
    }

    /**
     * Returns the top edge in root coordinates, unclipped, so rows outside the visible area still
     * have positions that can be compared.
     */
    private fun top(text: String) = rule.onNodeWithText(text, substring = true).getUnclippedBoundsInRoot().top

    // The first list (RECENTLY ADDED, all five movies) is loaded before another category is chosen.
    private fun openCategory(name: String, absent: String, firstList: String = "RECENTLY ADDED (5)") {
        // Waiting for the full first list keeps the click from racing the initial load; the absent
        // title, which does not belong to the chosen category, disappearing then proves that the
        // new list replaced the old one.
        waitFor(firstList)
        click(name)
        gone(absent)
    }

    @Test
    fun customCategoriesComeFirstAndACategoryShowsItsMovies() {
        // Documentary is the last category, so once it is shown every row has been laid out.
        waitFor("Documentary")
        // The tops, taken in this order, must already be ascending: the three fixed lists come
        // above the panel's categories, and the custom categories follow in order.
        val order = listOf("RECENTLY ADDED", "RECENTLY PLAYED", "FAVORITES", "Action", "Comedy", "Documentary").map(::top)
        assertEquals(order.sorted(), order)
        // Deep Blue Atlas leaving shows that the Comedy list replaced RECENTLY ADDED.
        openCategory("Comedy", "Deep Blue Atlas")
        waitFor("The Wrong Bus")
        // Night Run is an Action movie, as the play test shows, so its absence here shows that the
        // list is filtered by category.
        rule.onNodeWithText("Night Run").assertDoesNotExist()
    }

    @Test
    fun searchOfThreeCharactersFindsMoviesOfOtherCategories() {
        openCategory("Comedy", "Deep Blue Atlas")
        // Two characters are below the search threshold: the hint appears and the Comedy list
        // stays.
        rule.onNode(hasSetTextAction()).performTextReplacement("ni")
        waitFor("Type at least 3 characters")
        rule.onNodeWithText("The Wrong Bus").assertExists()
        // Night Run is outside Comedy, so finding it proves the search covers every category; The
        // Wrong Bus leaving shows that the results replaced the category list.
        rule.onNode(hasSetTextAction()).performTextReplacement("night")
        waitFor("Night Run")
        gone("The Wrong Bus")
    }

    @Test
    fun playOpensThePlayerOnTheMovieUrlAndTheMovieIsThenRecentlyPlayed() {
        openCategory("Action", "The Wrong Bus")
        click("Night Run")
        waitFor("A courier crosses the city before dawn.")
        click("Play")
        // nextStartedActivity pops the intent that Robolectric recorded; the player itself is not
        // started.
        val started = shadowOf(rule.activity).nextStartedActivity
        // The expected URL is the panel's base address followed by the movie path, the stream id
        // and the container extension.
        val url = "${IptvPanelStub.start()}/movie/demo/secret/2001.mp4"
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertEquals(url, started.getStringExtra("movie_url"))
        // With one known URL, the candidate list holds just that URL.
        assertEquals(arrayListOf(url), started.getStringArrayListExtra("movie_url_candidates"))
        assertEquals("movie", started.getStringExtra("media_type"))
        click("Close")
        // After the dialog closes, RECENTLY PLAYED is opened; Harbour Lights leaving shows that
        // the list changed, and Night Run must then be in it.
        openCategory("RECENTLY PLAYED", "Harbour Lights")
        rule.onNodeWithText("Night Run").assertExists()
    }

    @Test
    fun aFavouriteIsListedUnderFavorites() {
        openCategory("Comedy", "Deep Blue Atlas")
        click("The Wrong Bus")
        click("Add to favorites")
        // The button switching its label confirms that the favourite was stored before the dialog
        // closes.
        waitFor("Remove from favorites")
        click("Close")
        openCategory("FAVORITES", "Aunt Clara")
        rule.onNodeWithText("The Wrong Bus").assertExists()
    }

    @Test
    fun aMovieWithSeveralAudioTracksShowsTheBadge() {
        openCategory("Action", "The Wrong Bus")
        waitFor("MULTI-AUDIO")
        // Exactly one badge is expected, so only one Action movie carries several audio tracks.
        assertEquals(1, rule.onAllNodes(hasText("MULTI-AUDIO")).fetchSemanticsNodes().size)
        // The repository keeps the ids it found with several audio tracks, and 2002 must be among
        // them.
        assertTrue(2002 in MovieDataRepository(rule.activity).loadMultiAudioMovieIds())
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun aDownloadGoesToTheChosenFolderShowsProgressAndIsSaved() {
        // This flow runs over the test's own panel answers (MoviesTestPanel): on the stand-in it
        // did not reach Compose idle once the details dialog was open (left open, see the report).
        MoviesTestPanel.signIn()
        // One repository instance is shared by the view model, the screen and the final assertion,
        // so the saved download can be read back.
        val repository = MovieDataRepository(rule.activity)
        // setContent has to run on the UI thread; it replaces the activity's screen with one that
        // uses MoviesTestPanel's client.
        rule.runOnUiThread {
            val viewModel = MoviesViewModel(MoviesTestPanel.client, repository)
            rule.activity.setContent { MoviesScreen(viewModel = viewModel, movieDataRepository = repository) }
        }
        // This panel serves four movies, so the first list reads (4); Casino belongs to Drama, so
        // its leaving shows that Action is open.
        openCategory("Action", "Casino", "RECENTLY ADDED (4)")
        click("Matrix")
        waitFor("A hacker learns the truth.")
        click("Download")
        waitFor("Download this movie")
        click("Choose folder")
        // peek leaves the intent recorded, because receiveResult below needs that same intent to
        // deliver the result.
        val picker = shadowOf(rule.activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        // Builds a document-tree URI from the external-storage provider, as a folder picker
        // returns it; its path is what the screen is expected to show.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Movies/Films")
        // RESULT_OK with the tree URI reaches the activity-result callback just as a real picker's
        // answer would.
        shadowOf(rule.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))
        waitFor("Movies/Films")
        click("Start download")

        val manager = shadowOf(rule.activity.getSystemService(DownloadManager::class.java))
        // The request is enqueued off the main thread, so the test waits until exactly one request
        // is recorded.
        rule.waitUntil(10_000) { manager.requestCount == 1 }
        // The shadow numbers its downloads from 0.
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(manager.getRequest(0))
        // Stream 11 comes with the mkv extension, which the vod info answer always reports.
        assertEquals("http://panel.test/movie/demo/secret/11.mkv", request.uri.toString())
        // The file name is the title plus the extension, placed under the chosen folder's path.
        assertTrue(request.destination.path!!, request.destination.path!!.endsWith("/Movies/Films/Matrix.mkv"))

        // Setting fields on the shadow request changes what the download manager reports to the
        // screen's progress checks: 500 of 1 000 bytes must show as 50%.
        request.status = DownloadManager.STATUS_RUNNING
        request.totalSize = 1_000L
        request.bytesSoFar = 500L
        waitFor("50%")
        request.status = DownloadManager.STATUS_SUCCESSFUL
        request.bytesSoFar = 1_000L
        waitFor("Download complete")
        // Once the status is STATUS_SUCCESSFUL, the movie is stored as downloaded; stream 11 must
        // be the only entry.
        assertEquals(listOf(11), repository.loadDownloadedMovies().map { it.movie.streamId })
    }
}

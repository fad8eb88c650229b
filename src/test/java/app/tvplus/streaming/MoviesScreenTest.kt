package app.tvplus.streaming

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.provider.DocumentsContract
import androidx.activity.compose.setContent
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

/** The Movies screen (SubsonicMoviesSection over MoviesViewModel), driven as a user would. */
@RunWith(RobolectricTestRunner::class)
class MoviesScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MoviesActivity>()
    private lateinit var repository: MovieDataRepository

    @Before
    fun open() {
        MoviesTestPanel.signIn()
        repository = MovieDataRepository(rule.activity)
        rule.runOnUiThread {
            val viewModel = MoviesViewModel(MoviesTestPanel.client, repository)
            rule.activity.setContent { SubsonicMoviesSection(viewModel = viewModel, movieDataRepository = repository) }
        }
        waitFor("Heat")
    }

    @After
    fun signOut() = Credentials.clear()

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun gone(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    private fun click(text: String) = rule.onNodeWithText(text, substring = true).performClick()

    private fun top(text: String) = rule.onNodeWithText(text, substring = true).getUnclippedBoundsInRoot().top

    @Test
    fun customCategoriesComeFirstAndACategoryShowsItsMovies() {
        val order = listOf("RECENTLY ADDED", "RECENTLY PLAYED", "FAVORITES", "Action", "Drama").map(::top)
        assertEquals(order.sorted(), order)
        click("Drama")
        waitFor("Casino")
        gone("Heat")
    }

    @Test
    fun searchOfThreeCharactersFindsMoviesOfOtherCategories() {
        click("Drama")
        gone("Heat")
        rule.onNode(hasSetTextAction()).performTextReplacement("matr")
        waitFor("Matrix")
        gone("Casino")
        rule.onNodeWithText("Matrimony").assertExists()
    }

    @Test
    fun playOpensThePlayerOnTheMovieUrlAndTheMovieIsThenRecentlyPlayed() {
        click("Heat")
        waitFor("A hacker learns the truth.")
        click("Play")
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertEquals("http://panel.test/movie/demo/secret/12.mp4", started.getStringExtra("movie_url"))
        assertEquals(arrayListOf("http://panel.test/movie/demo/secret/12.mp4"), started.getStringArrayListExtra("movie_url_candidates"))
        assertEquals("movie", started.getStringExtra("media_type"))
        click("Close")
        click("RECENTLY PLAYED")
        gone("Matrix")
        rule.onNodeWithText("Heat").assertExists()
    }

    @Test
    fun aFavouriteIsListedUnderFavorites() {
        click("Casino")
        waitFor("Add to favorites")
        click("Add to favorites")
        waitFor("Remove from favorites")
        click("Close")
        click("FAVORITES")
        gone("Heat")
        rule.onNodeWithText("Casino").assertExists()
    }

    @Test
    fun aMovieWithSeveralAudioTracksShowsTheBadge() {
        waitFor("MULTI-AUDIO")
        assertEquals(1, rule.onAllNodes(androidx.compose.ui.test.hasText("MULTI-AUDIO")).fetchSemanticsNodes().size)
        assertEquals(setOf(21), repository.loadMultiAudioMovieIds())
    }

    @Test
    fun aDownloadGoesToTheChosenFolderShowsProgressAndIsSaved() {
        click("Action")
        gone("Casino")
        click("Matrix")
        waitFor("A hacker learns the truth.")
        click("Download")
        waitFor("Download this movie")
        click("Choose folder")
        val picker = shadowOf(rule.activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Movies/Films")
        shadowOf(rule.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))
        waitFor("Movies/Films")
        click("Start download")

        val manager = shadowOf(rule.activity.getSystemService(DownloadManager::class.java))
        rule.waitUntil(10_000) { manager.requestCount == 1 }
        // The shadow numbers its downloads from 0.
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(manager.getRequest(0))
        assertEquals("http://panel.test/movie/demo/secret/11.mkv", request.uri.toString())
        assertTrue(request.destination.path!!, request.destination.path!!.endsWith("/Movies/Films/Matrix.mkv"))

        request.status = DownloadManager.STATUS_RUNNING
        request.totalSize = 1_000L
        request.bytesSoFar = 500L
        waitFor("50%")
        request.status = DownloadManager.STATUS_SUCCESSFUL
        request.bytesSoFar = 1_000L
        waitFor("Download complete")
        assertEquals(listOf(11), repository.loadDownloadedMovies().map { it.movie.streamId })
    }
}

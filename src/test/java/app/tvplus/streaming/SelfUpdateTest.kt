/*
 * Shows SelfUpdateDialog inside MainActivity against a local responder whose update info carries a
 * version code the test sets and whose APK path answers with a status the test sets. Version codes
 * 2 and 3 are offered; 1 is not. An offered update downloads the APK into the cache and then
 * starts an install view intent through the app's file provider; a failed download keeps the
 * dialog and installs nothing. The responder reads the companion's fields from its own thread,
 * which is why they are volatile or atomic.
 */
package app.tvplus.streaming

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.tvplus.streaming.ui.theme.TVplusTheme
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.OwnResponder

/** Self-update against the test's own answers for the update info and the APK (installed version code: 1). */
@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    companion object {
        /**
         * Volatile because the responder thread reads the values that the test thread sets.
         */
        @Volatile var versionCode = 2
        @Volatile var apkStatus = 200
        /**
         * Counts update-info requests, so a test can wait for its dialog's own check.
         */
        val checks = AtomicInteger()
        /**
         * 300 000 characters, enough for the download to report several progress steps.
         */
        val apk = "APK".repeat(100_000)
        const val APK_URL = "https://backend.example/api/v1/app_update/tvplus-1.1.0.apk"

        /**
         * The responder answers by path, and the APK path returns apkStatus, so a failing download
         * can be tested.
         */
        @JvmStatic @BeforeClass fun startResponder() = OwnResponder.start { path, _, _ ->
            when (path) {
                "/api/v1/app_update/index.php" -> {
                    checks.incrementAndGet()
                    200 to """{"version_code":$versionCode,"version_name":"1.1.0","apk_url":"$APK_URL","release_notes":"Faster guide"}"""
                }
                "/api/v1/app_update/tvplus-1.1.0.apk" -> apkStatus to apk
                else -> 404 to """{"success":false,"message":"not here"}"""
            }
        }
        @JvmStatic @AfterClass fun stopResponder() = OwnResponder.stop()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun showPrompt(version: Int, apkAnswer: Int = 200) {
        versionCode = version
        apkStatus = apkAnswer
        // The count is taken before setContent, so waiting for it to rise proves this dialog made
        // its own check rather than relying on an earlier test's.
        val before = checks.get()
        // setContent has to run on the UI thread; it replaces MainActivity's content with the
        // dialog alone.
        compose.runOnUiThread { compose.activity.setContent { TVplusTheme { SelfUpdateDialog() } } }
        compose.waitUntil(10_000) { checks.get() > before }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aNewerBuildIsOfferedThenDownloadedWithProgressAndHandedToTheInstaller() {
        showPrompt(version = 2)
        waitForText("Update available")
        compose.onNodeWithText("Version 1.1.0 is ready to install.").assertExists()
        compose.onNodeWithText("Update").performClick()

        val activity = shadowOf(compose.activity)
        // The download and the install launch happen asynchronously after the click.
        compose.waitUntil(10_000) { activity.peekNextStartedActivity() != null }
        val install = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The data is a content URI from the app's file-provider authority, and the installer is
        // granted read permission on it.
        assertEquals("${compose.activity.packageName}.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The byte comparison proves that the whole APK was written to the cache file the intent
        // points to.
        assertArrayEquals(apk.toByteArray(), File(compose.activity.cacheDir, "updates/update.apk").readBytes())
        compose.onNodeWithText("Update available").assertDoesNotExist()

        // downloadApk is called directly to record its progress callbacks, which must be more than
        // two, ascending and ending at 1f.
        val progress = mutableListOf<Float>()
        NetworkModule.provideHttpClient().use { client ->
            runBlocking { SelfHostedUpdateChecker.downloadApk(compose.activity, client, APK_URL) { progress += it } }
        }
        assertTrue(progress.size > 2)
        assertEquals(progress.sorted(), progress)
        assertEquals(1f, progress.last())
    }

    @Test
    fun aBuildThatIsNotNewerOffersNothing() {
        showPrompt(version = 1)
        // A short real sleep gives a late dialog the chance to appear before its absence is
        // asserted.
        Thread.sleep(300)
        compose.waitForIdle()
        compose.onNodeWithText("Update available").assertDoesNotExist()
    }

    @Test
    fun aFailedDownloadKeepsTheDialogWithItsErrorAndInstallsNothing() {
        showPrompt(version = 3, apkAnswer = 404)
        waitForText("Update available")
        compose.onNodeWithText("Update").performClick()
        waitForText(compose.activity.getString(R.string.self_update_download_failed))
        // A null nextStartedActivity means no install was launched.
        assertNull(shadowOf(compose.activity).nextStartedActivity)
        // No file is left in the cache after the 404.
        assertTrue(!File(compose.activity.cacheDir, "updates/update.apk").exists())
    }
}

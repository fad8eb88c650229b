/*
 * Launches MainActivity under Robolectric with BackendStub serving its backend, then walks through
 * the first-launch language picker and the device check, recording each screen. show waits for
 * Compose to go idle, prints screenText's dump of the semantics tree and draws the window's decor
 * view into a bitmap saved as PNG. Native graphics mode is what lets that drawing produce real
 * pixels.
 */
package app.tvplus.streaming

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub

/**
 * The start command (README): MainActivity launched under Robolectric, the way its host starts it.
 * Prints the text of each screen and saves a PNG of it under target/screens/.
 * -Dlanguage=<en|pt|es|fr|ar> picks the language on the first-launch picker (English by default).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun standIns() = BackendStub.start()

    @After
    fun stopStandIns() = BackendStub.stop()

    private fun show(name: String) {
        rule.waitForIdle()
        println("== $name: " + screenText(rule))
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so show relies on waitForIdle having
        // let the first layout happen.
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(image)) }
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun start() {
        show("1-language-picker")
        // first throws when the property names a tag that supportedLanguages does not list.
        val language = AppLanguageStore.supportedLanguages.first { it.tag == System.getProperty("language", "en") }
        rule.onNodeWithText(language.displayName).performClick()
        // Continue can sit below the visible area, so it is scrolled into view before the click.
        rule.onNodeWithText(rule.activity.getString(R.string.language_picker_continue)).performScrollTo().performClick()
        val checking = rule.activity.getString(R.string.entry_checking_device)
        // Waits up to a minute for the device-check message to disappear, which marks the end of
        // the check against the backend.
        rule.waitUntil(60_000) { rule.onAllNodes(hasText(checking)).fetchSemanticsNodes().isEmpty() }
        show("2-authorisation")
    }
}

/** The text of every node on screen, dialogs included, in tree order. */
fun screenText(rule: AndroidComposeTestRule<*, *>): String {
    fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }
    // Each root is a separate window, such as a dialog, and the unmerged tree keeps texts that
    // merging would fold into a parent.
    return rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { it.texts() }.joinToString(" | ")
}

/*
 * Waits for a text to appear or disappear on a Compose screen. Each round advances both the
 * Compose clock and the main looper clock, which the screens' delays and the panel's answers
 * depend on.
 */
package app.tvplus.streaming

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Lets the Compose and main looper clocks run (the screens' delays and the panel's answers) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, present: Boolean = true) {
    // 400 rounds of 50 ms virtual time, each with a 10 ms real sleep, give about 20 s of screen
    // time and at least 4 s of real time before the wait fails.
    repeat(400) {
        // With present false, the wait ends once no node matches.
        if (onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() == present) return
        mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
    fail("timed out waiting for \"$text\" to be ${if (present) "shown" else "gone"}")
}

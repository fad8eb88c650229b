/*
 * Runs SubscriptionExpiryWorker once per check against an OwnResponder serving a status_check body
 * the test sets, then reads which reminder notifications the run posted. The responder lives for
 * the whole class and reads the shared status field, so runWith sets status before calling doWork.
 * Notifications are cleared at the start of each run, so a result holds only that run's reminders.
 * What the worker keeps between runs is left in place, and the repeat check relies on that.
 */
package app.tvplus.streaming

import android.app.NotificationManager
import androidx.work.ListenableWorker
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.OwnResponder

/** Expiry reminders from the test's own status_check answers (the licence stand-in has nothing to remind). */
@RunWith(RobolectricTestRunner::class)
class SubscriptionExpiryWorkerTest {
    companion object {
        /**
         * Volatile because the responder reads it on its own thread.
         */
        @Volatile var status = ""

        @JvmStatic @BeforeClass fun startResponder() = OwnResponder.start { path, _, _ ->
            if (path == "/api/v1/status_check/index.php") 200 to status else 404 to """{"success":false,"message":"not here"}"""
        }
        @JvmStatic @AfterClass fun stopResponder() = OwnResponder.stop()
    }

    @Before
    fun device() {
        grantNotifications()
        NotificationStateStore.saveDeviceId(appContext, "AA:BB:CC:DD:EE:21")
    }

    /** One run of the worker against the given status answer; the reminders it posted, by notification id. */
    private fun runWith(trial: Int, plan: Int, trialFinish: Instant?, planExpiry: Instant?): Map<Int, String?> {
        val notifications = appContext.getSystemService(NotificationManager::class.java)!!
        notifications.cancelAll()
        status = """{"device_id_match":true,"trial_status":$trial,"plan_status":$plan,""" +
            """"trial_finish_time":${trialFinish?.let { "\"$it\"" }},"plan_expired_date":${planExpiry?.let { "\"$it\"" }}}"""
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker<SubscriptionExpiryWorker>().doWork() })
        val shadow = shadowOf(notifications)
        // Reminders are looked up by id from 9001 to 9015. The tests expect 9001 and 9002 for a
        // trial, and for a plan 9010 plus the days left, so 9012 at two days.
        return (9001..9015).mapNotNull { id -> shadow.getNotification(id)?.let { id to it.text } }.toMap()
    }

    /**
     * Hours may be fractional: 2.5 becomes 9000 seconds, truncated to whole seconds.
     */
    private fun inHours(hours: Double) = Instant.now().plusSeconds((hours * 3600).toLong())

    @Test
    fun aTrialIsRemindedAtThreeHoursAndAgainAtOneHourLeft() {
        val finish = inHours(2.5)
        val threeHours = runWith(1, 0, finish, null)
        assertEquals(setOf(9001), threeHours.keys)
        // 2.5 hours left is written as 2 hour(s).
        assertTrue(threeHours[9001]!!.contains("2 hour(s)"))
        // The same finish time again: each reminder fires once.
        assertTrue(runWith(1, 0, finish, null).isEmpty())

        val oneHour = runWith(1, 0, inHours(0.5), null)
        // A new finish time half an hour ahead posts the three-hour reminder again along with the
        // one-hour one.
        assertEquals(setOf(9001, 9002), oneHour.keys)
        assertEquals("Your trial is about to end. Renew now to continue streaming.", oneHour[9002])
    }

    @Test
    fun aPaidPlanIsRemindedFromFiveDaysDownToTheLastDayOnly() {
        // Six days plus an hour is outside the five-day window.
        assertTrue(runWith(0, 1, null, inHours(6 * 24 + 1.0)).isEmpty())
        assertEquals(setOf(9015), runWith(0, 1, null, inHours(5 * 24 + 1.0)).keys)
        assertTrue(runWith(0, 1, null, inHours(2 * 24 + 1.0))[9012]!!.contains("2 day(s)"))
        assertEquals("Your subscription expires today! Renew now to keep watching.", runWith(0, 1, null, inHours(1.0))[9010])
        // Paid reminders wait until a trial finish time still ahead has passed.
        assertTrue(runWith(0, 1, inHours(48.0), inHours(3 * 24 + 1.0)).isEmpty())
    }

    @Test
    fun nothingIsRemindedOnceExpired() {
        assertTrue(runWith(1, 1, inHours(-0.1), inHours(-1.0)).isEmpty())
    }
}

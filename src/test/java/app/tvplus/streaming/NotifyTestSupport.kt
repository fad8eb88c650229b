/*
 * Shared helpers for the Robolectric tests: the application context, granting notification
 * permission, reading what the notification manager shadow has posted, a real-time wait that keeps
 * the main looper running, and building a WorkManager worker by hand.
 */
package app.tvplus.streaming

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import org.robolectric.Shadows.shadowOf

/**
 * A getter, so every read returns the context of the current test's application.
 */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

fun grantNotifications() = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
    .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

fun postedNotifications(): List<Notification> =
    shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications

/**
 * Title and text come from the notification's extras and are null when a field is absent.
 */
val Notification.title: String? get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
val Notification.text: String? get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

/** Waits (real time, short steps) for work done on other threads, running what they post to the main looper. */
fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The deadline uses the wall clock because the awaited work runs on other threads, not on
    // Robolectric's clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The condition is tested before any waiting, so a condition that is already true returns
        // at once; after the deadline, check throws IllegalStateException naming what was awaited.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Runs the tasks that other threads posted to the main looper, which Robolectric does not
        // run unless asked.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A worker made with its own constructor, as WorkManager makes it (androidx.work testing is not on the class path). */
inline fun <reified W : ListenableWorker> worker(input: Data = Data.EMPTY): W {
    // One single-thread executor serves as both the background executor and the task executor.
    val executor = Executors.newSingleThreadExecutor()
    val factory = object : WorkerFactory() {
        // Returning null makes createWorkerWithDefaultFallback build the class by reflection,
        // through its (Context, WorkerParameters) constructor.
        override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
    }
    // The progress and foreground updaters throw, so a worker that reports either one fails the
    // test.
    val params = WorkerParameters(
        UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor, Dispatchers.Default,
        WorkManagerTaskExecutor(executor), factory,
        { _, _, _ -> error("no progress here") }, { _, _, _ -> error("no foreground here") },
    )
    // A class without that constructor is not built, and the cast to W then fails.
    return factory.createWorkerWithDefaultFallback(appContext, W::class.java.name, params) as W
}

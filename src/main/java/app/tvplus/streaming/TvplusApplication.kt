/*
 * Sets up process-wide services when the application starts: it restores the saved language,
 * initialises push messaging, reconciles scheduled notifications, starts the Koin container and
 * installs a shared Coil image loader. It also supplies WorkManager's configuration, so
 * WorkManager is initialised on demand with default builder settings.
 */
package app.tvplus.streaming

import android.app.Application
import androidx.work.Configuration
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class TvplusApplication : Application(), Configuration.Provider {
    /** WorkManager starts on demand with this configuration (NotificationScheduler, expiry reminders). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AppLanguageStore.applySavedLanguage(applicationContext)
        FirebasePushManager.initialize(applicationContext)
        NotificationScheduler.reconcile(applicationContext)
        // One Koin container per Application instance (a new one replaces any earlier, as each
        // Robolectric test creates its own Application).
        stopKoin()
        startKoin {
            androidContext(this@TvplusApplication)
            modules(appModule)
        }

        // Registered as Coil's default loader, used wherever images load without an explicit
        // loader; crossfade is turned off.
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .memoryCache {
                    // Memory cache is capped at 64 × 1024 × 1024 = 67,108,864 bytes.
                    MemoryCache.Builder(this)
                        .maxSizeBytes(64 * 1024 * 1024)
                        .build()
                }
                .diskCache {
                    // Disk cache of 128 MiB lives in an image_cache folder under the app cache
                    // directory; the Long literal keeps the product in Long arithmetic.
                    DiskCache.Builder()
                        .directory(cacheDir.resolve("image_cache"))
                        .maxSizeBytes(128L * 1024 * 1024)
                        .build()
                }
                .crossfade(false)
                .build(),
        )
    }
}

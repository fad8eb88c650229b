/*
 * Registers the movie data repository and the downloads list as Koin singletons, the second built
 * from the first through get().
 */
package app.tvplus.streaming

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** The Koin module TvplusApplication starts: the downloads list over the movie data store. */
val appModule = module {
    single { MovieDataRepository(androidContext()) }
    single { DownloadManager(androidContext(), get()) }
}

/*
 * Keeps the series screen's favorites and recently played data current: each onResume asks
 * viewModel to reload both, while the other lifecycle callbacks only call their default
 * DefaultLifecycleObserver versions. SeriesObserverDisposable removes this observer from its
 * owner's lifecycle.
 */
package app.tvplus.streaming

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class SeriesScreenLifecycleObserver internal constructor(
    private val viewModel: SeriesViewModel
) : DefaultLifecycleObserver {

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        // Refresh favorites and recently played each time the screen resumes.
        viewModel.reloadFavorites()
        viewModel.loadRecentlyPlayed()
    }
}

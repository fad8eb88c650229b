package app.tvplus.streaming

/**
 * Click of an episode card: the first click selects the episode (it plays inline), a click on the
 * episode already selected opens it full screen.
 */
internal class EpisodeTapHandler(
    private val isSelected: Boolean,
    private val onLaunchFullscreen: (Episode) -> Unit,
    private val episode: Episode,
    private val onEpisodeSelected: (Episode) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (isSelected) onLaunchFullscreen(episode) else onEpisodeSelected(episode)
    }
}

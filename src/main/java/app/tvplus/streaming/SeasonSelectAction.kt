package app.tvplus.streaming

/**
 * Selects the given season when invoked
 */
internal class SeasonSelectAction(
    private val onSeasonSelected: (Season) -> Unit,
    private val season: Season
) : () -> Unit {
    /**
     * Each invoke selects the same season that was bound at construction.
     */
    override fun invoke() {
        onSeasonSelected(season)
    }
}

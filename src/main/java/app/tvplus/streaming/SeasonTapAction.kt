/*
 * Adapts a season callback to a tap listener that ignores the offset and selects its fixed season.
 */
package app.tvplus.streaming

import androidx.compose.ui.geometry.Offset

/**
 * Selects the given season on tap
 */
internal class SeasonTapAction(
    private val onSeasonSelected: (Season) -> Unit,
    private val season: Season
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onSeasonSelected(season)
    }
}

/*
 * Renders one entry of the season LazyColumn by index. It is built from the season list, the
 * selected season and the selection callback. SeriesDetailScreen calls it once per index inside
 * items. Choosing a season only reports it through onSeasonSelected, and the highlight moves only
 * after the caller recomposes with a new selectedSeason.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface

/**
 * Draws one season row, and marks it selected by comparing seasonId values rather than object
 * identity.
 */
class SeasonListItemContent(
    private val items: List<Season>,
    private val selectedSeason: Season?,
    private val onSeasonSelected: Function1<Season, Unit>,
    private val isMobileOrTablet: Boolean,
) {
    /**
     * The operator form lets the caller write seasonItem(this, index) inside the lazy item block.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items.get throws for an index out of range, and the caller's item count of seasons.size
        // keeps index valid.
        val season: Season = items.get(index)
        val seasonId: Int? = season.seasonId
        // A season without a seasonId renders nothing, not even the spacer below.
        if (seasonId != null) {
            // A null selectedSeason leaves every row unselected, since seasonId is non-null here.
            val isSelected: Boolean = seasonId == selectedSeason?.seasonId
            // A selected row sits on gray and other rows on dark gray, while the focused and
            // pressed colors are the same for every row.
            Surface(
                onClick = { onSeasonSelected(season) },
                modifier = Modifier.fillMaxWidth().pointerInput(Unit) {
                    // Touch devices select the season with a tap
                    if (isMobileOrTablet) {
                        // On touch devices a tap also calls onSeasonSelected, alongside the
                        // Surface's onClick.
                        detectTapGestures(onTap = { onSeasonSelected(season) })
                    }
                },
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = if (isSelected) Color.Gray else Color.DarkGray,
                    focusedContainerColor = Color.LightGray,
                    pressedContainerColor = Color.DarkGray,
                ),
            ) {
                // A null seasonName falls back to the localized not-available string.
                Text(
                    text = season.seasonName
                        ?: stringResource(R.string.series_detail_season_na),
                    modifier = Modifier.padding(8.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                )
            }
            // The 4 dp gap follows each shown season only.
            Spacer(
                Modifier.height(4.dp),
            )
        }
    }
}

/*
 * Holds one immutable snapshot of the series detail screen, starting out as loading with no series
 * and empty lists.
 */
package app.tvplus.streaming

data class SeriesDetailUiState(
    val series: Series? = null,
    val seasons: List<Season> = emptyList(),
    val episodes: List<Episode> = emptyList(),
    val selectedSeason: Season? = null,
    val selectedEpisode: Episode? = null,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val seasonNames: List<String> = emptyList(),
    val episodeOverlayText: String? = null,
    val backdropPaths: List<String> = emptyList()
)

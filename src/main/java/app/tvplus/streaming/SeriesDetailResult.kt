package app.tvplus.streaming

/**
 * error is non-null exactly when firstSeason is null; seasons is ordered by seasonId.
 */
internal data class SeriesDetailResult(
    val seasons: List<Season>,
    val series: Series?,
    val backdrop: List<String>,
    val firstSeason: Season?,
    val error: String?
)

package app.tvplus.streaming

/**
 * error is non-null exactly when first is null; seasons is ordered by seasonId.
 */
internal data class SeriesDetailResult(
    val seasons: List<Season>,
    val series: Series?,
    val backdrop: List<String>,
    val first: Season?,
    val error: String?
)

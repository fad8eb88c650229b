package app.tvplus.streaming

/** Episodes for a season: filter by season key then fallback by episode.seasonNumberFromApi; enrich with seriesId/seasonId. */
internal fun SeriesDetailViewModel.episodesForSeason(
    episodesMap: Map<String, List<Episode>>,
    seasonId: Int,
    seriesId: Int
): List<Episode> {
    // A key match takes precedence; the seasonNumberFromApi fallback runs only when no key parses
    // to seasonId.
    val filteredByKey = episodesMap.filterKeys { parseSeasonKeyToInt(it) == seasonId }
    val listForSeason = when {
        filteredByKey.isNotEmpty() -> filteredByKey.values.flatten()
        else -> episodesMap.values.flatten().filter { it.seasonNumberFromApi == seasonId }
    }
    // Every kept episode carries the requested seriesId and seasonId; entries without id,
    // episodeNumber or a non-blank title are dropped.
    return listForSeason
        .map { it.copy(seriesId = seriesId, seasonId = seasonId) }
        .filter { it.id != null && it.episodeNumber != null && !it.title.isNullOrBlank() }
        .sortedBy { it.episodeNumber ?: 0 }
}

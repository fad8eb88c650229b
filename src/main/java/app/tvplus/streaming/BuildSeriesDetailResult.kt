/*
 * Turns a series-info response into a SeriesDetailResult: seasons get the series id, are cleaned,
 * given a synthetic fallback when only episodes exist, then sorted. Non-null API fields are merged
 * over the series already in UI state, and cachedEpisodesMap is overwritten as a side effect.
 */
package app.tvplus.streaming

/** Normalize seasons, merge series details, set first season / error. Caches episodesMap. */
internal fun SeriesDetailViewModel.buildSeriesDetailResult(
    response: SeriesInfoResponse,
    seriesId: Int
): SeriesDetailResult {
    val fullInfo = response.info
    val backdrop = fullInfo.backdropPaths
    val seasonsList = response.seasonsList.orEmpty()
        .map { it.copy(seriesId = seriesId) }
        .filter { it.seasonId != null && !it.seasonName.isNullOrBlank() }
        .let { list ->
            if (list.isEmpty() && response.episodesMap?.isNotEmpty() == true) {
                val firstKey = response.episodesMap?.keys?.firstOrNull()
                // A first key such as "3" yields Season 3; a non-numeric key falls back to 1.
                val seasonNumber = firstKey?.toIntOrNull() ?: 1
                listOf(Season(seasonIdFromNumber = seasonNumber, seasonName = "Season $seasonNumber", seriesId = seriesId))
            } else {
                list
            }
        }
    val seasons = seasonsList.sortedBy { it.seasonId }
    val firstSeason = seasons.firstOrNull()
    val error = if (firstSeason == null) "No seasons found for this series." else null
    val current = _uiState.value.series
    // Null when no series is loaded yet; otherwise API values win and null ones keep the current
    // value.
    val merged = current?.copy(
        plot = fullInfo.plot ?: current.plot,
        duration = fullInfo.duration ?: current.duration,
        releaseDate = fullInfo.releasedate ?: current.releaseDate,
        director = fullInfo.director ?: current.director,
        rating = fullInfo.rating ?: current.rating,
        genre = fullInfo.genre ?: current.genre,
        actors = fullInfo.actors ?: current.actors,
        youtubeTrailer = fullInfo.youtubeTrailer ?: current.youtubeTrailer
    )
    // A response without episodes clears the cache rather than keeping earlier episodes.
    cachedEpisodesMap = response.episodesMap ?: emptyMap()
    return SeriesDetailResult(seasons, merged, backdrop, firstSeason, error)
}

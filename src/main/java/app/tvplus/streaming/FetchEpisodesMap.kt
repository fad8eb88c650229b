package app.tvplus.streaming

import io.ktor.client.call.body
import io.ktor.client.request.get

/** Fetch episodes map for series (one network call) and cache it. */
internal suspend fun SeriesDetailViewModel.fetchEpisodesMap(seriesId: Int): Map<String, List<Episode>> {
    val url = Credentials.currentServerUrl +
        "/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_series_info&series_id=$seriesId"
    // A null episodesMap becomes an empty map, so the cache and callers never receive null.
    val episodesMap = client.get(url).body<SeriesInfoResponse>().episodesMap ?: emptyMap()
    // Overwrites any earlier cache, even with an empty map.
    cachedEpisodesMap = episodesMap
    return episodesMap
}

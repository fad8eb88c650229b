package app.tvplus.streaming

/**
 * Start is inclusive and stop exclusive: at 200, a 100–200 listing is over and a 200–300 one is
 * current.
 */
internal suspend fun IptvViewModel.buildEpgResult(
    epgResponse: EpgResponse,
    epgData: List<EpgListing>
): EpgResult {
    val (nowSeconds, timezone) = resolveEpgClock(epgResponse)

    // The listing airing right now, if any
    val current = epgData.firstOrNull { listing ->
        nowSeconds >= listing.startSeconds && nowSeconds < listing.stopSeconds
    }
    // Listings that have not ended yet, in start order
    val next = epgData.filter { listing ->
        listing.stopSeconds > nowSeconds
    }
        .sortedBy { listing -> listing.startSeconds }

    return EpgResult(current, next, nowSeconds, timezone)
}

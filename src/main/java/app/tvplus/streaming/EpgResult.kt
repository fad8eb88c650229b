/*
 * Holds one EPG snapshot: the airing listing, the upcoming listings, the clock reading and the
 * timezone.
 */
package app.tvplus.streaming

internal data class EpgResult(
    val current: EpgListing?,
    val next: List<EpgListing>,
    val nowSeconds: Long,
    val timezone: String?
)

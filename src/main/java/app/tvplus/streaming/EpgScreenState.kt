/*
 * Holds one immutable snapshot of the program-guide screen: lists, current selections, loading
 * flags and an optional error.
 */
package app.tvplus.streaming

/**
 * isLoading defaults to true, so a state built with no arguments starts as loading.
 */
internal data class EpgScreenState(
    val categories: List<IptvCategory> = emptyList(),
    val channels: List<IptvChannel> = emptyList(),
    val allChannels: List<IptvChannel> = emptyList(),
    val channelIdsWithEpg: Set<Int> = emptySet(),
    val selectedCategory: IptvCategory? = null,
    val selectedChannel: IptvChannel? = null,
    val programs: List<EpgListing> = emptyList(),
    val isLoading: Boolean = true,
    val isLoadingChannels: Boolean = false,
    val isLoadingPrograms: Boolean = false,
    val error: String? = null
)

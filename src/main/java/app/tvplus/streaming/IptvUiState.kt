package app.tvplus.streaming

/**
 * State of the streaming TV screen.
 */
data class IptvUiState(
    val allCategories: List<IptvCategory> = emptyList(),
    val categories: List<IptvCategory> = emptyList(),
    /** Kategoriye göre filtrelenmiş kanallar */
    val allChannelsForCategory: List<IptvChannel> = emptyList(),
    val allChannels: List<IptvChannel> = emptyList(),
    val channels: List<IptvChannel> = emptyList(),
    val selectedCategory: IptvCategory? = null,
    val selectedChannel: IptvChannel? = null,
    val isLoadingChannels: Boolean = false,
    val isChannelLoading: Boolean = false,
    val errorMessage: String? = null,
    val searchQueryChannels: String = "",
    /** EPG: currently playing program */
    val currentProgram: EpgListing? = null,
    /** EPG: programs for the timeline */
    val epgPrograms: List<EpgListing> = emptyList(),
    /** Highlighted program in the timeline */
    val selectedEpgProgram: EpgListing? = null,
    /** Audio language options (codes + labels as returned by the server). */
    val audioLanguageOptions: List<AudioLanguageOption> = emptyList(),
    /** Preferred audio track (server code); null if none is selected. */
    val selectedAudioLanguageCode: String? = null,
    /**
     * Server clock for EPG “is airing now” checks, in **Unix seconds**.
     * Defaults to the device clock.
     */
    val currentTimeSeconds: Long = System.currentTimeMillis() / 1000,
    /** Server timezone (e.g. "Europe/Nicosia"). */
    val epgServerTimezone: String? = null,
    /** Favori kanal kümesi. */
    val favoriteChannelIds: Set<Int> = emptySet(),
    /** Gizlenen kategoriler. */
    val hiddenCategoryIds: Set<String> = emptySet(),
    /** Stream yeniden deneme sayısı. */
    val streamRetryCount: Int = 0,
    val statusMessage: String = "",
    /** EPG’si olan kanal ID’leri. */
    val channelIdsWithEpg: Set<Int> = emptySet(),
)

/*
 * Immutable snapshot of the catchup screen, holding paired full and working lists of categories
 * and channels, the current selections with their programs, and loading, error and server-status
 * flags.
 */
package app.tvplus.streaming

/**
 * The defaults describe the first load: empty lists, nothing selected and isLoading true.
 */
data class CatchupUiState(
    val allCategories: List<IptvCategory> = emptyList(),
    val categories: List<IptvCategory> = emptyList(),
    val allChannels: List<IptvChannel> = emptyList(),
    val channels: List<IptvChannel> = emptyList(),
    
    // Selected items
    val selectedCategory: IptvCategory? = null,
    val selectedChannel: IptvChannel? = null,
    val programs: List<CatchupProgram> = emptyList(),
    
    // State flags
    val isLoading: Boolean = true,
    val isProgramsLoading: Boolean = false,
    val error: String? = null,
    val serverStatusMessage: String = ""
)

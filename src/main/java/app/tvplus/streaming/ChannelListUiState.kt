/*
 * Holds an immutable channel-list screen state that starts empty with isLoading true;
 * filteredChannels is stored beside channels, not derived from them.
 */
package app.tvplus.streaming

data class ChannelListUiState(
    val categories: List<Category> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val filteredChannels: List<Channel> = emptyList(),
    val selectedCategory: Category? = null,
    val isLoading: Boolean = true,
    val error: String? = null,
)

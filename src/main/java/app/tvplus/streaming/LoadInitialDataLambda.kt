/*
 * Assembles the first channel and category state after loading, without publishing it. run counts
 * channels per category and puts the favorites entry at the front. It copies the current UI state
 * with the new lists and passes it through updateDisplayedCategories. It also restores the last
 * channel from shared preferences. The caller receives everything in a LoadInitialDataResult.
 */
package app.tvplus.streaming

private class LoadInitialDataLambda(
    private val allChannels: List<IptvChannel>,
    private val categories: List<IptvCategory>,
    private val model: IptvViewModel,
    private val channelIdsWithEpg: Set<Int>
) {
    fun run(): LoadInitialDataResult {
        // For example, channels with category ids [1, 1, 2] give {1=2, 2=1}; a category with no
        // channels gets 0 below.
        val channelCountByCategoryId = allChannels
            .groupBy { it.categoryId }
            .mapValues { it.value.size }
        val categoriesWithCounts = categories.map { category ->
            category.copy(channelCount = channelCountByCategoryId[category.categoryId] ?: 0)
        }
        val favoriteCount = model._uiState.value.favoriteChannelIds.size
        // The favorites count is the number of stored favorite ids, whether or not those channels
        // are in allChannels.
        val allCategories = listOf(model.favoritesCategory.copy(channelCount = favoriteCount)) + categoriesWithCounts
        val baseState = model._uiState.value.copy(
            isLoadingChannels = false,
            allCategories = allCategories,
            allChannels = allChannels,
            channelIdsWithEpg = channelIdsWithEpg
        )
        val stateWithDisplayed = model.updateDisplayedCategories(baseState)
        // -1 means no saved channel; a saved id missing from allChannels also yields null.
        val lastChannelId = model.sharedPreferences.getInt(model.LAST_CHANNEL_ID_KEY, -1)
        val lastChannel = if (lastChannelId != -1) allChannels.find { it.streamId == lastChannelId } else null
        // Null when the displayed categories are empty or hold only favorites.
        val firstCategory = stateWithDisplayed.categories.firstOrNull { it.categoryId != model.favoritesCategory.categoryId }
        return LoadInitialDataResult(allCategories, stateWithDisplayed, lastChannel, firstCategory)
    }
}

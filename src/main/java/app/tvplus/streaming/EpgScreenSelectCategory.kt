/*
 * Handles a category choice on the EPG screen by first clearing the search text and then
 * suspending while that category's channels load.
 */
package app.tvplus.streaming

import android.content.Context
import androidx.compose.runtime.MutableState
import io.ktor.client.HttpClient

internal suspend fun epgScreenSelectCategory(
    category: IptvCategory,
    searchQuery: MutableState<String>,
    state: MutableState<EpgScreenState>,
    client: HttpClient,
    context: Context,
) {
    setSearchQuery(searchQuery, "")
    loadChannels(state, client, context, category)
}

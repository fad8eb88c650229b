/*
 * Builds the channel-click callback for the EPG screen. Each click passes the channel, with the
 * captured scope, state, client and context, to loadPrograms.
 */
package app.tvplus.streaming

import android.content.Context
import androidx.compose.runtime.MutableState
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope

internal fun epgScreenChannelClick(
    scope: CoroutineScope,
    state: MutableState<EpgScreenState>,
    client: HttpClient,
    context: Context,
): (IptvChannel) -> Unit = { channel ->
    loadPrograms(scope, state, client, context, channel)
}

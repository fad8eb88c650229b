/*
 * Suspending entry point the EPG screen uses to load categories. It forwards every argument
 * unchanged to loadCategories and returns whatever that call returns.
 */
package app.tvplus.streaming

import android.content.Context
import androidx.compose.runtime.MutableState
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope

internal suspend fun epgScreenLoadCategories(
    trialRequestService: TrialRequestService,
    deviceId: String,
    context: Context,
    state: MutableState<EpgScreenState>,
    client: HttpClient,
    scope: CoroutineScope,
) = loadCategories(trialRequestService, deviceId, context, state, client, scope)

package app.tvplus.streaming

import android.app.Application

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import kotlinx.coroutines.delay

private const val CATCHUP_MIN_SEARCH_CHARS = 3

@Composable
fun CatchupScreen() {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val application = context.applicationContext as Application

    val deviceId = remember(context) {
        DeviceIdProvider.getDeviceId(context)
    }
    // Remembered without keys, so one client and one service are kept for as long as this screen
    // stays in composition.
    val httpClient = remember { NetworkModule.provideHttpClient() }
    val trialRequestService = remember { TrialRequestService(httpClient) }

    var areCredentialsLoaded by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // Runs once when the screen enters composition. A failed load sets loadError, and nothing on
    // this screen clears it or tries again.
    LaunchedEffect(Unit) {
        val loaded = Credentials.loadFromDatabase(
            trialRequestService = trialRequestService,
            deviceId = deviceId
        )
        if (loaded) {
            areCredentialsLoaded = true
        } else {
            loadError = context.getString(R.string.connection_error_message)
        }
    }

    // The error is checked before the loaded flag, so a failure never falls through to the
    // initializing screen. The message is sanitized before display.
    if (loadError != null) {
        CatchupCriticalErrorScreen(
            message = ErrorSanitizer.sanitizeForUI(loadError, "CatchupScreen")
        )
        return
    }

    if (!areCredentialsLoaded) {
        CatchupLoadingScreen(
            title = null,
            message = stringResource(R.string.catch_up_initializing)
        )
        return
    }

    // Reached only after credentials have loaded, because the early returns above stop composition
    // before this point. The factory and ViewModel are never built on the loading or error paths.
    val factory = remember {
        CatchupViewModelFactory(httpClient, application)
    }
    val viewModel: CatchupViewModel = viewModel(factory = factory)
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    var searchQuery by remember { mutableStateOf("") }
    var isSearchVisible by remember { mutableStateOf(false) }
    var isSearching by remember { mutableStateOf(false) }

    // Trimming makes a query of only spaces count as empty. The untrimmed text still goes to the
    // top bar, so the user's spaces stay in the field.
    val normalizedQuery = searchQuery.trim()

    // Shows a short searching indicator once the query is long enough
    LaunchedEffect(normalizedQuery) {
        if (normalizedQuery.length < CATCHUP_MIN_SEARCH_CHARS) {
            isSearching = false
            return@LaunchedEffect
        }

        isSearching = true
        delay(250)
        isSearching = false
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        AppBackground(
            modifier = Modifier.fillMaxSize()
        )

        // The full-screen loader covers only the first load. A reload that already has categories
        // keeps the content visible and lets CatchupContent show its own spinner.
        if (uiState.isLoading && uiState.allCategories.isEmpty()) {
            CatchupLoadingScreen(
                title = stringResource(R.string.catch_up_loading_archived_content),
                message = null
            )
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                CatchupTopBar(
                    query = searchQuery,
                    onQueryChange = { query -> searchQuery = query },
                    isSearchVisible = isSearchVisible,
                    onSearchVisibleChange = { visible -> isSearchVisible = visible },
                    isSearching = isSearching
                )

                // Search results appear for any non-empty trimmed query, even one character,
                // although the indicator above waits for three. If buildCatchupStreamUrl returns
                // null, the program tap does nothing.
                CatchupContent(
                    uiState = uiState,
                    searchQuery = searchQuery,
                    onCategorySelected = viewModel::selectCategory,
                    onChannelSelected = viewModel::selectChannel,
                    onRetry = viewModel::retry,
                    onProgramSelected = { channel, program ->
                        viewModel.buildCatchupStreamUrl(
                            channel = channel,
                            program = program
                        )?.let { url ->
                            LivePlaybackEngine.playCatchupProgram(
                                context = context,
                                activity = activity,
                                programTitle = normalizeTitle(program.title),
                                programStartMs = program.startTimeMs,
                                programEndMs = program.endTimeMs,
                                streamUrl = url
                            )
                        }
                    }
                )
            }

            if (isTv()) {
                // This state is remembered inside the isTv() branch, so it is dropped whenever the
                // branch leaves composition.
                var pendingNotification by remember {
                    mutableStateOf<Triple<String, String, String>?>(null)
                }

                // Collects for as long as the branch stays composed. Each new event replaces any
                // banner still showing, so only the latest notification is kept.
                LaunchedEffect(Unit) {
                    ForegroundNotificationState.notification.collect { event ->
                        pendingNotification = Triple(event.message, event.actionLabel, event.sourceLabel)
                    }
                }

                pendingNotification?.let { (message, actionLabel, sourceLabel) ->
                    Box(
                        modifier = Modifier.fillMaxSize().padding(top = 16.dp, end = 16.dp),
                        contentAlignment = Alignment.TopEnd
                    ) {
                        TvNotificationBanner(
                            message = message,
                            actionLabel = actionLabel,
                            sourceLabel = sourceLabel,
                            onDismiss = { pendingNotification = null }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CatchupLoadingScreen(
    title: String?,
    message: String?
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        AppBackground(
            modifier = Modifier.fillMaxSize(),
            scrimAlpha = 0.0f
        )

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 32.dp)
        ) {
            CircularProgressIndicator()
            if (title != null) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            if (message != null) {
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

@Composable
private fun CatchupContent(
    uiState: CatchupUiState,
    searchQuery: String,
    onCategorySelected: (IptvCategory) -> Unit,
    onChannelSelected: (IptvChannel) -> Unit,
    onRetry: () -> Unit,
    onProgramSelected: (IptvChannel, CatchupProgram) -> Unit
) {
    val selectedCategory = uiState.selectedCategory

    // A selected category takes precedence over loading, error and search, in that order. Back
    // passes the same category to onCategorySelected again, not a separate clear action.
    if (selectedCategory != null) {
        CatchupEpgScreen(
            category = selectedCategory,
            allCategories = uiState.allCategories,
            selectedChannel = uiState.selectedChannel,
            selectedChannelPrograms = uiState.selectedChannelPrograms,
            selectedChannelEpgMessage = uiState.selectedChannelEpgMessage,
            isEpgLoading = uiState.isEpgLoading,
            searchQuery = searchQuery,
            onChannelSelected = onChannelSelected,
            onProgramSelected = onProgramSelected,
            onBackClick = { onCategorySelected(selectedCategory) }
        )
        return
    }

    if (uiState.isLoading) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    val error = uiState.error
    if (error != null) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = "Something went wrong. Please try again.",
                textAlign = TextAlign.Center
            )
            Button(onClick = onRetry) {
                Text("Retry")
            }
        }
        return
    }

    val normalizedQuery = searchQuery.trim()

    if (normalizedQuery.isNotEmpty()) {
        CatchupChannelSearchResultsScreen(
            query = normalizedQuery,
            allCategories = uiState.allCategories,
            allChannels = uiState.allChannels,
            onCategorySelected = onCategorySelected,
            onChannelSelected = onChannelSelected
        )
    } else {
        CatchupCategoriesScreen(
            categories = uiState.categories,
            onCategorySelected = onCategorySelected
        )
    }
}

@Composable
private fun CatchupCriticalErrorScreen(message: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = message,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}

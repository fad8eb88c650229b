/*
 * Builds the series browser and wires it to SeriesViewModel. SeriesScreen wraps the content in the
 * theme, language and device-type providers and gets the view model through a factory built from
 * an HTTP client and SeriesDataRepository. SeriesContent reads uiState for categories, selection,
 * search text, loading flags and series, and sends category clicks and search edits back to the
 * view model. A lifecycle observer stays registered while the screen is composed, and foreground
 * notifications land in a local state that shows a banner above everything. Picking a series
 * starts SeriesDetailActivity with the series serialised into the intent.
 */
package app.tvplus.streaming

import android.content.Context
import android.content.Intent
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import app.tvplus.streaming.ui.theme.TVplusTheme

/**
 * The series browser: the category column (local categories first, then the server ones, each with
 * its count), search across all categories, and the grid of the chosen category or of the search
 * results. A series opens SeriesDetailActivity.
 */
@Composable
fun SeriesScreen() {
    TVplusTheme {
        ProvideAppLanguage {
            ProvideDeviceType {
                val context = LocalContext.current
                // remember keeps one factory across recompositions, and the repository gets the
                // application context rather than the activity; viewModel() uses the factory only
                // when the owner holds no SeriesViewModel yet.
                val factory = remember {
                    SeriesViewModelFactory(NetworkModule.provideHttpClient(), SeriesDataRepository(context.applicationContext))
                }
                SeriesContent(viewModel(factory = factory))
            }
        }
    }
}

@Composable
private fun SeriesContent(viewModel: SeriesViewModel) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    // Collected so the grid's favourite marks follow the stored list.
    viewModel.favorites.collectAsState().value
    val isMobileOrTablet = isMobileOrTablet(context)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer; the returned
    // SeriesObserverDisposable runs when the owner changes or the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = SeriesScreenLifecycleObserver(viewModel)
        lifecycleOwner.lifecycle.addObserver(observer)
        SeriesObserverDisposable(lifecycleOwner, observer)
    }
    // Holds the title, message and optional image URL of the latest foreground notification, and
    // null means no banner; the effect keyed on Unit subscribes once for as long as this
    // composable stays composed.
    val pendingNotification = remember { mutableStateOf<Triple<String, String, String?>?>(null) }
    LaunchedEffect(Unit) { subscribeToForegroundNotifications(pendingNotification) }

    // isSearchVisible shows the text field, while isSearchOpening and hasGainedInitialFocus
    // together make the focus request below run once per opening rather than on every
    // recomposition.
    val isSearchVisible = remember { mutableStateOf(false) }
    val isSearchOpening = remember { mutableStateOf(false) }
    val hasGainedInitialFocus = remember { mutableStateOf(false) }
    val searchFocusRequester = remember { FocusRequester() }
    // Keyed on viewModel, so the text field and the tap handler share one stable callback object.
    val onSearchQueryChanged = remember(viewModel) { SeriesSearchQueryChanged(viewModel) }
    // Falls back to LocalContext when no activity is provided; the chosen value is the context
    // that starts the detail screen.
    val host = LocalActivity.current ?: context
    val onSeriesSelected: (Series) -> Unit = remember(host) { { series -> openSeriesDetail(host, series) } }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF101418))) {
        Row(modifier = Modifier.fillMaxSize().padding(12.dp)) {
            Column(modifier = Modifier.width(240.dp).fillMaxHeight()) {
                // Clicking search clears the query, resets the focus flags and shows the field;
                // the pointerInput handler gets the same state objects and the device-type flag.
                Surface(
                    onClick = {
                        onSearchQueryChanged("")
                        hasGainedInitialFocus.value = false
                        isSearchOpening.value = true
                        isSearchVisible.value = true
                    },
                    modifier = Modifier.fillMaxWidth().pointerInput(Unit,
                        SeriesSearchTapHandler(isMobileOrTablet, onSearchQueryChanged, hasGainedInitialFocus, isSearchOpening, isSearchVisible)),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = Color(0xFF37474F),
                        focusedContainerColor = Color(0xFF64B5F6),
                        pressedContainerColor = Color(0xFF0D47A1)
                    )
                ) {
                    Text(stringResource(R.string.common_search), color = Color.White, modifier = Modifier.padding(10.dp))
                }
                Spacer(Modifier.height(8.dp))
                // The spinner appears only while nothing is loaded yet, so reloads that already
                // have categories keep the list on screen.
                if (uiState.isLoading && uiState.categories.isEmpty()) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                }
                val categories = uiState.categories
                // Built on each recomposition from the current categories, selection and
                // count-loading flag, and handed viewModel::fetchSeriesForCategory; each
                // LazyColumn row calls it with its index.
                val categoryItem = SeriesCategoryListItemContent(
                    categories, uiState.selectedCategory, uiState.isLoadingCounts, viewModel::fetchSeriesForCategory
                )
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(categories.size, contentType = SeriesCategoryListContentTypeLambda(SeriesCategoryListNoContentType, categories)) { index ->
                        categoryItem(this, index)
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                if (isSearchVisible.value) {
                    OutlinedTextField(
                        value = uiState.searchQuery,
                        onValueChange = onSearchQueryChanged,
                        singleLine = true,
                        placeholder = { Text(stringResource(R.string.common_search_hint)) },
                        modifier = Modifier.fillMaxWidth().focusRequester(searchFocusRequester)
                    )
                    // Counts characters after trimming: a query of " ab " gives 2, which lies in 1
                    // until 3, so the hint asks for 3 and reports 2; an empty query or one of 3 or
                    // more shows nothing.
                    val typed = uiState.searchQuery.trim().length
                    if (typed in 1 until 3) {
                        Text(stringResource(R.string.common_search_min_chars, 3, typed), color = Color.LightGray, fontSize = 12.sp)
                    }
                    // Runs when isSearchOpening changes. runCatching absorbs the
                    // IllegalStateException that requestFocus throws if the requester is not yet
                    // attached, and both flags are updated either way, so a failed request is not
                    // retried.
                    LaunchedEffect(isSearchOpening.value) {
                        if (isSearchOpening.value && !hasGainedInitialFocus.value) {
                            runCatching { searchFocusRequester.requestFocus() }
                            hasGainedInitialFocus.value = true
                            isSearchOpening.value = false
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
                Box(modifier = Modifier.fillMaxSize()) {
                    val series = uiState.series
                    when {
                        // Order matters: a spinner wins over an error, an error wins over the
                        // empty text, and any non-empty list is shown even during loading or after
                        // an error. The empty text waits for isCategoriesLoaded so it does not
                        // flash before the first load.
                        uiState.isLoadingResults && series.isEmpty() ->
                            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                        uiState.errorMessage != null && series.isEmpty() ->
                            Text(uiState.errorMessage.orEmpty(), color = Color(0xFFEF9A9A), modifier = Modifier.align(Alignment.Center))
                        series.isEmpty() && uiState.isCategoriesLoaded ->
                            Text(stringResource(R.string.series_no_series), color = Color.LightGray, modifier = Modifier.align(Alignment.Center))
                        else -> {
                            val seriesItem = SeriesMainContentItemContent(series, viewModel, onSeriesSelected)
                            // Adaptive(130dp) fits as many columns as the width allows, each at
                            // least 130dp; for example, 800dp of width gives 6 columns of about
                            // 133dp.
                            LazyVerticalGrid(
                                columns = GridCells.Adaptive(minSize = 130.dp),
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.Top
                            ) {
                                items(series.size, contentType = SeriesMainContentContentTypeLambda(SeriesMainContentNoContentType, series)) { index ->
                                    seriesItem(this, index)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Composed last in the outer Box, so the banner draws over the grid at the top right;
        // dismissing it sets the state back to null.
        pendingNotification.value?.let { (title, message, imageUrl) ->
            Box(modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) {
                TvNotificationBanner(title, message, imageUrl) { pendingNotification.value = null }
            }
        }
    }
}

/** Opens the detail of a series with the extras SeriesDetailActivity reads. */
private fun openSeriesDetail(context: Context, series: Series) {
    // The whole series goes in as JSON encoded with Series.serializer(), and its id, name, cover
    // and category id also go in as separate extras.
    context.startActivity(
        Intent(context, SeriesDetailActivity::class.java)
            .putExtra(SeriesDetailActivity.EXTRA_SERIES_JSON, JsonParser.encodeToString(Series.serializer(), series))
            .putExtra(SeriesDetailActivity.EXTRA_SERIES_ID, series.seriesId)
            .putExtra(SeriesDetailActivity.EXTRA_SERIES_NAME, series.name)
            .putExtra(SeriesDetailActivity.EXTRA_SERIES_COVER, series.streamIcon)
            .putExtra(SeriesDetailActivity.EXTRA_SERIES_CATEGORY_ID, series.categoryId)
    )
}

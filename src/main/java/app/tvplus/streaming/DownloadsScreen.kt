/*
 * Shows the Downloads screen: a Movies/Series tab row over a grid, a drill-down from series to
 * seasons to episodes, and dialogs for playing and deleting. All state lives in local remember
 * values. The selected tab, series, season and the episode flag form a small navigation stack that
 * Back and the tab buttons unwind. The lists come from DownloadManager's StateFlows, which are
 * refreshed on entry and after each delete, and they are regrouped on every recomposition.
 * Playback hands the saved URI to PlayerActivity through intent extras. Foreground notifications
 * are collected into local state and shown as a banner.
 */
package app.tvplus.streaming

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import coil.compose.AsyncImage

/**
 * CardColor is the idle color of buttons, posters and rows, FocusColor is used under D-pad focus,
 * and SelectedColor marks the active tab or season.
 */
private val CardColor = Color(0xFF1E2A44)
private val FocusColor = Color(0xFF3D5AFE)
private val SelectedColor = Color(0xFF2E7D32)

/** Movies and series that were downloaded to this device: play them from the saved file, or delete them. */
@Composable
fun DownloadsScreen(downloadManager: DownloadManager, onBack: () -> Unit) {
    val context = LocalContext.current
    val movies by downloadManager.downloadedMovies.collectAsState()
    val episodes by downloadManager.downloadedSeriesEpisodes.collectAsState()
    // Navigation state. selectedSeriesId null means the series grid is shown; showEpisodes false
    // means the season list is shown for the selected series.
    val selectedType = remember { mutableStateOf(DownloadType.Movies) }
    val selectedSeriesId = remember { mutableStateOf<Int?>(null) }
    val selectedSeasonId = remember { mutableStateOf<Int?>(null) }
    val showEpisodes = remember { mutableStateOf(false) }
    // Each of these values shows its dialog while it is non-null, and setting it back to null
    // closes the dialog.
    val chosenMovie = remember { mutableStateOf<DownloadedMovieEntry?>(null) }
    val pendingDeleteMovie = remember { mutableStateOf<DownloadedMovieEntry?>(null) }
    val pendingDeleteEpisode = remember { mutableStateOf<DownloadedSeriesEpisodeEntry?>(null) }
    val pendingDeleteSeasonEntries = remember { mutableStateOf<List<DownloadedSeriesEpisodeEntry>?>(null) }
    // Title, message and optional image URL of a foreground notification waiting to be shown as a
    // banner.
    val pendingNotification = remember { mutableStateOf<Triple<String, String, String?>?>(null) }
    // One requester shared by the movie grid, the series grid and the season list content
    // builders.
    val firstFocusRequester = remember { FocusRequester() }

    // Runs once per entry, because the flows hold whatever was loaded when DownloadManager was
    // built or last refreshed.
    LaunchedEffect(Unit) { downloadManager.refresh() }
    // Collects for as long as the screen stays composed, writing into pendingNotification through
    // the collector.
    LaunchedEffect(Unit) { ForegroundNotificationState.notification.collect(DownloadScreenNotificationCollector(pendingNotification)) }

    // Each group is non-empty by construction, which the first() calls on groups below rely on.
    val seriesGroups = episodes.groupBy { it.series.seriesId }.values.toList()
    // Empty when no series is selected or when the selected series has no downloaded episodes
    // left.
    val seriesEpisodes = seriesGroups.firstOrNull { it.first().series.seriesId == selectedSeriesId.value }.orEmpty()
    // The season key falls back from seasonId to the API season number, then to 0. The sorted map
    // orders seasons ascending, so keys 2, 0 and 1 are listed as 0, 1, 2.
    val seasons = seriesEpisodes.groupBy { seasonOf(it) }.toSortedMap()
    // Empty while no season is selected; episodes with no number sort first, as 0.
    val seasonEpisodes = selectedSeasonId.value?.let { seasons[it] }.orEmpty().sortedBy { it.episode.episodeNumber ?: 0 }
    // A series whose last episode was deleted falls back to the series grid.
    if (selectedSeriesId.value != null && seriesEpisodes.isEmpty()) {
        // Writing state during composition takes effect at once: the when below reads the null
        // value in this same pass, so the series grid is shown and the code never reaches
        // seriesEpisodes.first() on an empty list.
        selectedSeriesId.value = null
        showEpisodes.value = false
    }

    // Back unwinds one level per press: from episodes to seasons, then from seasons to the series
    // grid, and only then leaves the screen.
    BackHandler {
        when {
            showEpisodes.value -> showEpisodes.value = false
            selectedSeriesId.value != null -> selectedSeriesId.value = null
            else -> onBack()
        }
    }

    Box(Modifier.fillMaxSize().background(Color(0xFF0D1526))) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                DownloadsButton(stringResource(R.string.downloads_back), onClick = onBack)
                Text(stringResource(R.string.downloads_title), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(24.dp))
                // Switching tab also clears the series drill-down, so the new tab opens at its top
                // level. selectedSeasonId is left as it is.
                DownloadType.entries.forEach { type ->
                    val label = stringResource(if (type == DownloadType.Movies) R.string.downloads_tab_movies else R.string.downloads_tab_series)
                    DownloadsButton(label, selected = selectedType.value == type) {
                        selectedType.value = type
                        selectedSeriesId.value = null
                        showEpisodes.value = false
                    }
                }
            }
            when {
                // && binds tighter than ||, so each tab is checked against its own list. The empty
                // message wins over every other branch.
                selectedType.value == DownloadType.Movies && movies.isEmpty() ||
                    selectedType.value == DownloadType.Series && seriesGroups.isEmpty() ->
                    Text(stringResource(R.string.downloads_empty), color = Color.White.copy(alpha = 0.7f), fontSize = 18.sp)
                // Adaptive cells of at least 150dp, as many columns as fit. Stream ids are the
                // item keys, and lazy grid keys must be unique within the list.
                selectedType.value == DownloadType.Movies -> LazyVerticalGrid(GridCells.Adaptive(150.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Choosing a movie only opens the play-or-delete dialog; nothing plays yet.
                    val content = DownloadSectionContentItem(movies, firstFocusRequester) { chosenMovie.value = it }
                    items(
                        movies.size,
                        key = DownloadSectionContentItemKey({ _, entry -> entry.movie.streamId }, movies),
                        span = DownloadSectionContentItemSpan({ _, _, _ -> GridItemSpan(1) }, movies),
                        contentType = DownloadSectionContentItemType(movies)
                    ) { content(this, it) }
                }
                // Series grid, reached only on the Series tab with no series selected; it shows
                // one card per series group.
                selectedSeriesId.value == null -> LazyVerticalGrid(GridCells.Adaptive(150.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Picking a series clears any season left from a previous series and starts at
                    // the season list.
                    val content = DownloadSeriesSectionContentItem(seriesGroups, firstFocusRequester) {
                        selectedSeriesId.value = it.first().series.seriesId
                        selectedSeasonId.value = null
                        showEpisodes.value = false
                    }
                    items(
                        seriesGroups.size,
                        key = DownloadSeriesSectionContentItemKey({ _, group -> group.first().series.seriesId }, seriesGroups),
                        span = DownloadSeriesSectionContentItemSpan({ _, _, _ -> GridItemSpan(1) }, seriesGroups),
                        contentType = DownloadSeriesSectionContentItemType(seriesGroups)
                    ) { content(this, it) }
                }
                else -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // By this branch seriesEpisodes is non-empty, because the reset above already
                    // sent an emptied series back to the grid.
                    Text(seriesEpisodes.first().series.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    if (showEpisodes.value) {
                        // Returns to the season list without changing the selected season.
                        Surface(onClick = { showEpisodes.value = false }, content = ComposableSingletonsDownloadActivityKt.backToSeasonsContent)
                        // Unlike movies, an episode click plays at once with no dialog; its delete
                        // goes through pendingDeleteEpisode and its confirmation.
                        val content = EpisodeItemContent(seasonEpisodes, { playDownload(context, it.uri, episodeTitle(it), "series", it.episode.info?.plot) }, pendingDeleteEpisode)
                        LazyColumn {
                            // The key is the episode id, or the file URI when the id is null, so
                            // episodes without ids still get distinct keys.
                            items(
                                seasonEpisodes.size,
                                key = DownloadedSeriesEpisodesKey({ it.episode.id ?: it.uri }, seasonEpisodes),
                                contentType = DownloadedSeriesEpisodesNoContentType
                            ) { content(it) }
                        }
                    } else {
                        // Season ids in ascending order from the sorted map; they also serve as
                        // the row keys.
                        val seasonIds = seasons.keys.toList()
                        // The season rows receive the focus requester and the state holders for
                        // the pending season delete, the selected season and the episode view.
                        val content = SeasonItemContent(seasonIds, seasons, firstFocusRequester, pendingDeleteSeasonEntries, selectedSeasonId, showEpisodes)
                        LazyColumn { items(seasonIds.size, key = { seasonIds[it] }) { content(it) } }
                    }
                }
            }
        }

        // Play starts PlayerActivity. Delete closes this dialog and opens the delete confirmation
        // instead of deleting straight away.
        chosenMovie.value?.let { entry ->
            AlertDialog(
                onDismissRequest = { chosenMovie.value = null },
                title = { Text(entry.movie.name) },
                confirmButton = {
                    TextButton(onClick = {
                        chosenMovie.value = null
                        playDownload(context, entry.uri, entry.movie.name, "movie", entry.movie.plot)
                    }) { Text(stringResource(R.string.downloads_play)) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        chosenMovie.value = null
                        pendingDeleteMovie.value = entry
                    }) { Text(stringResource(R.string.downloads_delete)) }
                }
            )
        }
        // DeleteConfirmation clears pendingDeleteMovie before calling deleteMovie, so the dialog
        // is gone when the refreshed list arrives.
        pendingDeleteMovie.value?.let { entry ->
            DeleteConfirmation(stringResource(R.string.downloads_delete_confirm, entry.movie.name), onDismiss = { pendingDeleteMovie.value = null }) {
                downloadManager.deleteMovie(entry)
            }
        }
        pendingDeleteEpisode.value?.let { entry ->
            DeleteConfirmation(stringResource(R.string.downloads_delete_confirm, episodeTitle(entry)), onDismiss = { pendingDeleteEpisode.value = null }) {
                downloadManager.deleteSeriesEpisodes(listOf(entry))
            }
        }
        // An empty list shows no dialog, because the message needs a first entry to read the
        // season number from.
        pendingDeleteSeasonEntries.value?.takeIf { it.isNotEmpty() }?.let { entries ->
            val text = stringResource(R.string.downloads_delete_season_confirm, seasonOf(entries.first()), entries.size)
            DeleteConfirmation(text, onDismiss = { pendingDeleteSeasonEntries.value = null }) {
                downloadManager.deleteSeriesEpisodes(entries)
                // Goes back to the season list. Once the refreshed list arrives the deleted season
                // is gone from it; if it was the series' last season, the series view resets to
                // the grid.
                showEpisodes.value = false
            }
        }
        // Drawn last in the Box, so the banner sits in the top-right corner above the content and
        // any dialog-free area.
        pendingNotification.value?.let { (title, message, imageUrl) ->
            Box(Modifier.align(Alignment.TopEnd).padding(16.dp)) {
                TvNotificationBanner(title, message, imageUrl, onDismiss = { pendingNotification.value = null })
            }
        }
    }
}

/**
 * Uses the same fallback as the grouping, so the season number shown always matches the group the
 * episode sits in.
 */
private fun seasonOf(entry: DownloadedSeriesEpisodeEntry): Int =
    entry.episode.seasonId ?: entry.episode.seasonNumberFromApi ?: 0

/**
 * A blank or missing title falls back to the series name plus the episode number: series "Show"
 * with episode 4 gives "Show E4".
 */
private fun episodeTitle(entry: DownloadedSeriesEpisodeEntry): String =
    entry.episode.title?.takeIf { it.isNotBlank() } ?: "${entry.series.name} E${entry.episode.episodeNumber ?: 0}"

/** Opens the player on the saved file. */
private fun playDownload(context: Context, uri: String, title: String, mediaType: String, plot: String?) {
    // PlayerActivity reads these extras by key. media_type is "movie" or "series", and a null plot
    // is sent as an empty string.
    context.startActivity(
        Intent(context, PlayerActivity::class.java)
            .putExtra("movie_url", uri)
            .putExtra("movie_title", title)
            .putExtra("media_type", mediaType)
            .putExtra("info_plot", plot.orEmpty())
    )
}

@Composable
private fun DeleteConfirmation(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Confirm calls onDismiss before onConfirm, so the pending value is cleared and the dialog
    // closes whatever onConfirm then does.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onConfirm() }) { Text(stringResource(R.string.downloads_delete)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.downloads_cancel)) } }
    )
}

@Composable
private fun DownloadsButton(label: String, selected: Boolean = false, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) SelectedColor else CardColor,
            focusedContainerColor = FocusColor
        )
    ) {
        Text(label, color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
    }
}

@Composable
private fun PosterCard(imageUrl: String?, title: String, subtitle: String?, focusRequester: FocusRequester?, onClick: () -> Unit) {
    // The focus requester is attached only when one is given, so a caller can move D-pad focus to
    // this card.
    Surface(
        onClick = onClick,
        modifier = if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(containerColor = CardColor, focusedContainerColor = FocusColor)
    ) {
        Column(Modifier.fillMaxWidth()) {
            // A 2:3 poster area whose placeholder color shows while the image loads or when
            // imageUrl is null.
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(Color(0xFF2B3A5C))
            )
            Text(title, color = Color.White, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(8.dp, 6.dp, 8.dp, 0.dp))
            subtitle?.let { Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, modifier = Modifier.padding(8.dp, 0.dp, 8.dp, 6.dp)) }
        }
    }
}

@Composable
internal fun DownloadedMovieCard(entry: DownloadedMovieEntry, focusRequester: FocusRequester?, onClick: () -> Unit) {
    // The release date is the subtitle; when it is null no subtitle line is drawn.
    PosterCard(entry.movie.streamIcon, entry.movie.name, entry.movie.releaseDate, focusRequester, onClick)
}

@Composable
internal fun DownloadedSeriesCard(episodes: List<DownloadedSeriesEpisodeEntry>, focusRequester: FocusRequester?, onClick: () -> Unit) {
    val series = episodes.first().series
    // The subtitle counts the downloaded episodes in this group, not every episode in the series.
    PosterCard(series.streamIcon, series.name, stringResource(R.string.downloads_episode_count, episodes.size), focusRequester, onClick)
}

@Composable
internal fun DownloadedSeasonRow(seasonId: Int, isSelected: Boolean, focusRequester: FocusRequester?, onDelete: () -> Unit, onSelect: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // widthIn caps the label at 320dp, and weight with fill=false lets it shrink but never
        // stretch, so the delete icon stays right beside it.
        Surface(
            onClick = onSelect,
            modifier = (if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier).widthIn(max = 320.dp).weight(1f, fill = false),
            colors = ClickableSurfaceDefaults.colors(containerColor = if (isSelected) SelectedColor else CardColor, focusedContainerColor = FocusColor)
        ) {
            Text(stringResource(R.string.downloads_season, seasonId), color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(12.dp))
        }
        Surface(onClick = onDelete, content = ComposableSingletonsDownloadActivityKt.deleteSeasonContent)
    }
}

@Composable
internal fun DownloadedEpisodeRow(entry: DownloadedSeriesEpisodeEntry, onClick: () -> Unit, onDelete: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Capped at 420dp and never stretched, so the delete icon stays right beside the label;
        // long titles are cut to one line with an ellipsis.
        Surface(
            onClick = onClick,
            modifier = Modifier.widthIn(max = 420.dp).weight(1f, fill = false),
            colors = ClickableSurfaceDefaults.colors(containerColor = CardColor, focusedContainerColor = FocusColor)
        ) {
            Text(
                stringResource(R.string.downloads_episode, entry.episode.episodeNumber ?: 0) + " · " + episodeTitle(entry),
                color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(12.dp)
            )
        }
        Surface(onClick = onDelete, content = ComposableSingletonsDownloadActivityKt.deleteEpisodeContent)
    }
}

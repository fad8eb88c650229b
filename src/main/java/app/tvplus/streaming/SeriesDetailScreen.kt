/*
 * Builds the series detail UI from SeriesDetailViewModel flows: uiState holds the series, seasons,
 * episodes and selection, and two more flows hold isFavorite and per-episode download states.
 * Clicks on seasons and episodes go to the view model, which updates uiState, and the lists and
 * inline player recompose. The inline player hands its pause action and position getter up through
 * MutableStates, so a fullscreen launch can pause it before PlayerActivity starts. Downloads go
 * through two dialogs keyed by confirmEpisode and progressEpisode: one asks before starting, the
 * other shows progress and offers cancel or close.
 */
package app.tvplus.streaming

import android.content.Context
import android.content.Intent
import android.view.SurfaceView
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import coil.compose.AsyncImage

/**
 * The detail of one series: backdrop, info and favourite, its seasons, the episodes of the chosen
 * season with their save buttons, and the chosen episode playing inline. A click on the playing
 * episode, or Full screen, opens PlayerActivity.
 */
@Composable
fun SeriesDetailScreen(factory: SeriesDetailViewModelFactory) {
    // The factory builds the view model once, and later compositions get the same instance from
    // this owner.
    val viewModel: SeriesDetailViewModel = viewModel(factory = factory)
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    val isFavorite by viewModel.isFavorite.collectAsState()
    val downloadStates by viewModel.episodeDownloadStates.collectAsState()
    val isMobileOrTablet = isMobileOrTablet(context)
    // Until the series is loaded nothing is drawn, including the download dialogs below.
    val series = uiState.series ?: return
    // Set by the inline player while it lives; full screen pauses it first.
    val pauseInline = remember { mutableStateOf<() -> Unit>(NoOpPauseAction) }
    // Holds the inline player's position getter while a player lives, and the default stands until
    // then.
    val inlinePosition = remember { mutableStateOf<() -> Long>(ZeroPositionGetter) }
    // A non-null episode opens the download confirmation dialog, and progressEpisode opens the
    // progress dialog the same way.
    val confirmEpisode = remember { mutableStateOf<Episode?>(null) }
    val progressEpisode = remember { mutableStateOf<Episode?>(null) }

    // These callbacks are remembered per view model, so children receive the same instances across
    // recompositions.
    val onSeasonSelected = remember(viewModel) { SeriesDetailSelectSeasonRef(viewModel) }
    // Selecting an episode also logs a play, since the selected episode is what the inline player
    // loads.
    val onEpisodeSelected: (Episode) -> Unit = remember(viewModel) {
        { episode -> SeriesDetailSelectEpisodeRef(viewModel)(episode); viewModel.logPlayed() }
    }
    val getEpisodeUrl = remember(viewModel) { SeriesDetailEpisodeUrlRef(viewModel) }
    // Falls back to the composition context when no activity is available.
    val host = LocalActivity.current ?: context
    // Rebuilt when series or host changes, so the intent always carries the current series.
    // Pausing first keeps the inline player from playing under the fullscreen one.
    val onLaunchFullscreen: (Episode) -> Unit = remember(viewModel, series, host) {
        { episode ->
            pauseInline.value()
            viewModel.logPlayed()
            launchEpisodeFullscreen(host, series, episode, getEpisodeUrl(episode))
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF101418))) {
        // The first backdrop is used, or the series icon if there is none, drawn at 25 percent
        // opacity behind everything.
        AsyncImage(
            model = uiState.backdropPaths.firstOrNull() ?: series.streamIcon,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize().alpha(0.25f)
        )
        Row(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Column(modifier = Modifier.width(260.dp).fillMaxHeight()) {
                Text(series.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Joins genre, date and rating with dots and drops blank parts, so genre Drama, no
                // date and rating 8 give "Drama · ★ 8". With all three missing or blank, no line
                // is shown.
                listOfNotNull(series.genre, series.releaseDate, series.rating?.let { "★ $it" })
                    .filter { it.isNotBlank() }
                    .takeIf { it.isNotEmpty() }
                    ?.let { Text(it.joinToString(" · "), color = Color.LightGray, fontSize = 12.sp) }
                series.plot?.let {
                    Text(it, color = Color.White, fontSize = 12.sp, maxLines = 5, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(8.dp))
                // The label and color follow isFavorite, which the toggle changes through the view
                // model.
                DetailButton(
                    text = stringResource(if (isFavorite) R.string.series_detail_remove_favorite else R.string.series_detail_add_favorite),
                    color = if (isFavorite) Color(0xFFB8860B) else Color(0xFF37474F),
                    onClick = SeriesDetailToggleFavoriteRef(viewModel)
                )
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.series_detail_seasons), color = Color.White, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                val seasons = uiState.seasons
                // Rebuilt on each composition with the current seasons and selection.
                val seasonItem = SeasonListItemContent(seasons, uiState.selectedSeason, onSeasonSelected, isMobileOrTablet)
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // No key is given, so season rows are identified by position.
                    items(seasons.size, contentType = SeasonListContentTypeLambda(SeasonListNoContentType, seasons)) { index ->
                        seasonItem(this, index)
                    }
                }
            }
            Spacer(Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                val selected = uiState.selectedEpisode
                // The player area and the Full screen button exist only while an episode is
                // selected.
                if (selected != null) {
                    val url = getEpisodeUrl(selected)
                    // Takes 70 percent of the column width at a 16:9 ratio.
                    Box(modifier = Modifier.fillMaxWidth(0.7f).aspectRatio(16f / 9f).background(Color.Black)) {
                        InlineEpisodePlayer(
                            url = url,
                            onPositionGetterReady = { inlinePosition.value = it },
                            onPauseActionReady = { pauseInline.value = it }
                        )
                        uiState.episodeOverlayText?.let {
                            Text(
                                it,
                                color = Color.White,
                                modifier = Modifier.align(Alignment.BottomStart).background(Color(0x99000000)).padding(6.dp)
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    DetailButton(stringResource(R.string.series_detail_full_screen), Color(0xFF1565C0)) { onLaunchFullscreen(selected) }
                    Spacer(Modifier.height(8.dp))
                }
                Text(stringResource(R.string.series_detail_episodes), color = Color.White, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                when {
                    // The loading spinner or error shows above the list, and the list still
                    // renders whatever episodes uiState holds.
                    uiState.isLoading -> CircularProgressIndicator()
                    uiState.errorMessage != null -> Text(uiState.errorMessage.orEmpty(), color = Color(0xFFEF9A9A))
                }
                val episodes = uiState.episodes
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Episodes are keyed by id, so rows keep their state when the list changes,
                    // and a missing id becomes the empty string.
                    items(
                        episodes.size,
                        key = EpisodeKey<Episode>({ it.id ?: "" }, episodes),
                        contentType = EpisodeContentType<Episode>({ null }, episodes)
                    ) { index ->
                        EpisodeListItem(
                            index = index,
                            items = episodes,
                            selectedEpisode = selected,
                            onLaunchFullscreen = onLaunchFullscreen,
                            onEpisodeSelected = onEpisodeSelected,
                            isMobileOrTablet = isMobileOrTablet,
                            series = series,
                            getEpisodeUrl = getEpisodeUrl,
                            context = context,
                            episodeDownloadStates = downloadStates,
                            onRestoreEpisodeDownloadState = SeriesDetailRestoreDownloadRef(viewModel),
                            onRequestDownloadConfirm = { confirmEpisode.value = it },
                            onRequestDownloadProgress = { progressEpisode.value = it }
                        )
                    }
                }
            }
        }
    }

    // Confirming clears the dialog first, then starts the download with this episode's URL.
    confirmEpisode.value?.let { episode ->
        AlertDialog(
            onDismissRequest = { confirmEpisode.value = null },
            title = { Text(stringResource(R.string.series_download_confirm_title)) },
            text = { Text(episode.title.orEmpty()) },
            confirmButton = {
                TextButton(onClick = {
                    confirmEpisode.value = null
                    viewModel.startEpisodeDownload(context, series, episode, getEpisodeUrl(episode))
                }) { Text(stringResource(R.string.series_download_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmEpisode.value = null }) { Text(stringResource(R.string.common_close)) }
            }
        )
    }
    progressEpisode.value?.let { episode ->
        val state = episode.id?.let { downloadStates[it] } ?: EpisodeDownloadUiState()
        // A queued or in-progress download counts as active. Then confirm cancels it and a
        // separate close button appears. Otherwise confirm calls resetEpisodeDownloadFailure and
        // closes.
        val isActive = state.isQueued || state.isInProgress
        AlertDialog(
            onDismissRequest = { progressEpisode.value = null },
            title = { Text(episode.title.orEmpty()) },
            text = {
                Column {
                    // The first matching flag wins, so a failed state shows its error even if
                    // another flag is also set.
                    when {
                        state.isFailed -> Text(state.errorMessage ?: stringResource(R.string.series_download_failed))
                        state.isQueued -> Text(stringResource(R.string.series_download_queued))
                        state.isInProgress -> {
                            // progress is a percentage, so 45 fills 0.45 of the bar.
                            LinearProgressIndicator(progress = { state.progress / 100f }, modifier = Modifier.fillMaxWidth())
                            Spacer(Modifier.height(6.dp))
                            Text("${state.progress}% · ${formatMegabytes(state.downloadedBytes)} / ${formatMegabytes(state.totalSizeBytes)}")
                            state.etaSeconds?.let { Text(stringResource(R.string.series_download_eta, it)) }
                        }
                        state.isComplete -> Text(stringResource(R.string.series_download_saved))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (isActive) viewModel.cancelEpisodeDownload(context, episode) else viewModel.resetEpisodeDownloadFailure(episode)
                    progressEpisode.value = null
                }) { Text(stringResource(if (isActive) R.string.series_download_cancel else R.string.common_close)) }
            },
            dismissButton = if (!isActive) null else {
                { TextButton(onClick = { progressEpisode.value = null }) { Text(stringResource(R.string.common_close)) } }
            }
        )
    }
}

/**
 * A TV Surface button with fixed focus and press colors, where only the resting color varies.
 */
@Composable
private fun DetailButton(text: String, color: Color, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        colors = ClickableSurfaceDefaults.colors(
            containerColor = color,
            focusedContainerColor = Color(0xFF64B5F6),
            pressedContainerColor = Color(0xFF0D47A1)
        )
    ) {
        Text(text, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
    }
}

/**
 * Divides by 1,048,576 and keeps one decimal under Locale.ROOT, so 5,242,880 bytes show as "5.0
 * MB" with a dot separator on every device.
 */
private fun formatMegabytes(bytes: Long): String = String.format(java.util.Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)

/**
 * Plays the episode URL in a SurfaceView with a player of ExoPlayerManager. The player is released,
 * and the getter and pause action are reset, when the URL changes or the view leaves.
 */
@Composable
private fun InlineEpisodePlayer(
    url: String,
    onPositionGetterReady: (() -> Long) -> Unit,
    onPauseActionReady: (() -> Unit) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // These flags are keyed on url, so a new URL starts with loading shown and no error.
    val hasPlayerError = remember(url) { mutableStateOf(false) }
    val isPlayerLoading = remember(url) { mutableStateOf(true) }
    val hasReachedReadyOnce = remember(url) { mutableStateOf(false) }
    // A new URL creates and prepares a new player, and both effects keyed on exoPlayer then
    // dispose for the old player and run again for the new one.
    val exoPlayer = remember(url) {
        ExoPlayerManager.createPlayer(context).apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
        }
    }
    DisposableEffect(exoPlayer) {
        // The listener updates the three flags from player events for as long as this player
        // lives.
        val listener = InlineEpisodePlayerListener(url, hasPlayerError, isPlayerLoading, hasReachedReadyOnce)
        exoPlayer.addListener(listener)
        RemoveListenerDisposable(exoPlayer, listener)
    }
    DisposableEffect(exoPlayer, lifecycleOwner) {
        // Pausing on ON_PAUSE stops playback when the screen leaves the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) exoPlayer.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Hands the parent live access to this player's position and pause.
        onPositionGetterReady { exoPlayer.currentPosition }
        onPauseActionReady { exoPlayer.pause() }
        // The disposable receives everything this effect set up, so it can undo it when the effect
        // ends.
        PlayerLifecycleDisposable(lifecycleOwner, observer, url, onPositionGetterReady, onPauseActionReady, exoPlayer)
    }
    Box(modifier = Modifier.fillMaxSize()) {
        // The SurfaceView is created once, and update attaches it to the current player.
        AndroidView(
            factory = { SurfaceView(it) },
            update = { exoPlayer.setVideoSurfaceView(it) },
            modifier = Modifier.fillMaxSize()
        )
        if (isPlayerLoading.value) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }
        if (hasPlayerError.value) {
            Text(stringResource(R.string.series_detail_play_error), color = Color(0xFFEF9A9A), modifier = Modifier.align(Alignment.Center))
        }
    }
}

/**
 * Starts PlayerActivity with the episode URL, the same URL on every server as fallbacks, and the
 * episode's info (EpisodeDetails).
 */
private fun launchEpisodeFullscreen(context: Context, series: Series, episode: Episode, url: String) {
    // Episode fields win, and the series fills in title, rating, date and plot when they are
    // missing.
    val details = EpisodeDetails(
        episodeTitle = episode.title ?: series.name,
        rating = episode.info?.rating ?: series.rating,
        releaseDate = episode.info?.releaseDate ?: series.releaseDate,
        genre = series.genre,
        director = series.director,
        plot = episode.info?.plot ?: series.plot,
        cast = series.actors
    )
    // Rebuilds the episode URL on each server base in place of the current one, and an empty
    // result sends no candidate list.
    val candidates = buildServerUrlCandidates { server -> replaceServerBase(url, Credentials.currentServerUrl, server) }
    val intent = Intent(context, PlayerActivity::class.java).apply {
        putExtra("movie_url", url)
        // The title reads as series name, bullet, episode title.
        putExtra("movie_title", "${series.name} • ${details.episodeTitle}")
        putExtra("media_type", "series")
        putExtra("info_episode_title", details.episodeTitle)
        putExtra("info_plot", details.plot)
        putExtra("info_release_date", details.releaseDate)
        if (candidates.isNotEmpty()) putStringArrayListExtra("movie_url_candidates", ArrayList(candidates))
    }
    context.startActivity(intent)
}

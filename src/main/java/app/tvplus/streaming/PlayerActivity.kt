/*
 * Plays one movie, episode or catch-up item full-screen with ExoPlayer, taking URLs and overlay
 * text from the intent. PlayerScreen owns one player, a block of remembered state and a listener
 * built over that state. That listener and the advance helpers here change the state, and
 * recomposition redraws the spinner, the error text and the audio buttons. Playback starts at the
 * first candidate URL, and failover moves to the next one, resuming a movie at the position
 * reached. Lifecycle observers pause and resume playback, save a movie's position and hand the
 * video surface on and off. The live player is also published in a process-wide companion slot.
 */
package app.tvplus.streaming

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.SurfaceView
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import app.tvplus.streaming.ui.theme.TVplusTheme

/** Full-screen player of movies, series episodes and catch-up programmes. */
class PlayerActivity : ComponentActivity() {
    /**
     * The slot lives in the companion, so there is one per process, shared by every PlayerActivity
     * instance, and the latest call wins; its setter is private, so writes go only through
     * setActiveExoPlayer.
     */
    companion object {
        internal var activeExoPlayer: ExoPlayer? = null
            private set

        fun setActiveExoPlayer(player: ExoPlayer?) {
            activeExoPlayer = player
        }
    }

    /**
     * Instance forwarder to the companion setter, so PlayerScreen can publish the player through
     * its activity reference.
     */
    fun setActiveExoPlayer(player: ExoPlayer?) = Companion.setActiveExoPlayer(player)

    override fun attachBaseContext(newBase: Context) {
        // The context is wrapped before the activity reads any resources, so strings resolve in
        // the saved language; onCreate applies the language again on the activity itself.
        super.attachBaseContext(AppLanguageStore.wrapContextWithSavedLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLanguageStore.applySavedLanguage(this)
        // Keeps the display on while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val movieUrl = intent.getStringExtra("movie_url").orEmpty()
        val mediaType = intent.getStringExtra("media_type") ?: "movie"
        // Falls back to a one-item list of movieUrl, so the list is never empty, even when
        // movie_url is missing and the item is "".
        val playbackCandidates = intent.getStringArrayListExtra("movie_url_candidates").orEmpty()
            .ifEmpty { listOf(movieUrl) }
        val catchupCandidates = intent.getStringArrayListExtra("catchup_url_candidates").orEmpty()
        // Missing extras and blank strings are dropped, so the overlay only shows lines that have
        // text.
        val info = listOfNotNull(
            intent.getStringExtra("info_episode_title"),
            intent.getStringExtra("info_release_date"),
            intent.getStringExtra("info_plot")
        ).filter { it.isNotBlank() }
        setContent {
            TVplusTheme(darkTheme = true) {
                ProvideAppLanguage {
                    PlayerScreen(
                        activity = this,
                        movieUrl = movieUrl,
                        title = intent.getStringExtra("movie_title").orEmpty(),
                        info = info,
                        mediaType = mediaType,
                        playbackCandidates = playbackCandidates,
                        catchupCandidates = catchupCandidates
                    )
                }
            }
        }
    }
}

@Composable
private fun PlayerScreen(
    activity: PlayerActivity,
    movieUrl: String,
    title: String,
    info: List<String>,
    mediaType: String,
    playbackCandidates: List<String>,
    catchupCandidates: List<String>
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Panel movie URLs end in /movie/.../<stream id>.<ext>; the id keys the resume position and the
    // multi-audio mark. A saved file has none.
    val movieStreamId = remember(movieUrl) {
        // For example, ".../movie/u/p/1234.mkv?t=1" is cut at '?', then after the last '/' to
        // "1234.mkv", then before '.' to "1234", giving 1234; a non-numeric id or any other media
        // type gives 0.
        if (mediaType == "movie" && "/movie/" in movieUrl) movieUrl.substringBefore('?').substringAfterLast('/').substringBefore('.').toIntOrNull() ?: 0 else 0
    }
    val repository = remember { MovieDataRepository(context) }
    // The start times and the flags below are written by the listener and the advance helpers; as
    // remembered state they survive recomposition and redraw the overlay when they change.
    val catchupAttemptStartMs = remember { mutableLongStateOf(0L) }
    val playbackAttemptStartMs = remember { mutableLongStateOf(0L) }
    val showPreparingSpinner = remember { mutableStateOf(true) }
    val currentPosition = remember { mutableStateOf(0L) }
    val duration = remember { mutableStateOf(0L) }
    val isPlaying = remember { mutableStateOf(false) }
    // Read once, on first composition, and held as the seek still owed at start;
    // advancePlaybackCandidate refills it on failover.
    val pendingInitialSeekMs = remember { mutableStateOf(repository.loadResumePosition(movieStreamId)) }
    val catchupPlaybackStarted = remember { mutableStateOf(false) }
    val playbackStarted = remember { mutableStateOf(false) }
    val playerError = remember { mutableStateOf<String?>(null) }
    val audioLanguageOptions = remember { mutableStateOf<List<AudioLanguageOption>>(emptyList()) }
    val selectedAudioLanguageCode = remember { mutableStateOf("") }
    val hasMultiAudio = remember { mutableStateOf(false) }
    val hasReportedMovieAudioResult = remember { mutableStateOf(false) }
    val exoPlayerHolder = remember { mutableStateOf<ExoPlayer?>(null) }
    val favoriteChanged = remember { mutableStateOf(false) }
    val isFavorite = remember { mutableStateOf(false) }
    val catchupRestartRetried = remember { mutableStateOf(false) }
    val catchupTsRetried = remember { mutableStateOf(false) }
    // Indexes into playbackCandidates and catchupCandidates; both start at the first URL.
    val activePlaybackUrlIndex = remember { mutableStateOf(0) }
    val activeCatchupUrlIndex = remember { mutableStateOf(0) }
    // Created once for this screen and never recreated, so every effect below is keyed to the same
    // player.
    val exoPlayer = remember { ExoPlayerManager.createPlayer(context) }

    DisposableEffect(exoPlayer) {
        // The listener gets every state object by reference, so its writes show on screen; because
        // it is built inside the effect, it is created and attached once per player.
        val listener = PlayerScreenPlayerListener(
            mediaType, catchupAttemptStartMs, playbackAttemptStartMs, showPreparingSpinner,
            currentPosition, exoPlayer, duration, isPlaying, pendingInitialSeekMs,
            catchupPlaybackStarted, playbackStarted, playerError, audioLanguageOptions,
            selectedAudioLanguageCode, hasMultiAudio, movieStreamId, hasReportedMovieAudioResult,
            activity, exoPlayerHolder, favoriteChanged, isFavorite, catchupRestartRetried,
            catchupTsRetried, playbackCandidates, activePlaybackUrlIndex, catchupCandidates,
            activeCatchupUrlIndex, movieUrl
        )
        exoPlayer.addListener(listener)
        exoPlayerHolder.value = exoPlayer
        activity.setActiveExoPlayer(exoPlayer)
        // Starts the first candidate at once, since both index states are still 0 here.
        playExoMediaUrl(
            exoPlayer,
            currentPlaybackUrl(mediaType, playbackCandidates, activePlaybackUrlIndex, catchupCandidates, activeCatchupUrlIndex, movieUrl)
        )
        // This object is the effect's dispose result, run when the screen leaves composition.
        PlayerScreenExoPlayerDisposer(exoPlayer, listener, exoPlayerHolder, activity)
    }

    // Pauses in the background and keeps a movie's position for the next start.
    DisposableEffect(lifecycleOwner, exoPlayer) {
        // Adding the observer replays events up to the current state, so on a resumed screen
        // ON_RESUME arrives at once and calls play().
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    exoPlayer.pause()
                    // Saves only after playback has started, so leaving during a pending or failed
                    // start leaves the stored position untouched.
                    if (playbackStarted.value) repository.saveResumePosition(movieStreamId, exoPlayer.currentPosition)
                }
                Lifecycle.Event.ON_RESUME -> exoPlayer.play()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Dispose result of this effect, run when its keys change or the screen leaves.
        PlayerScreenLifecycleDisposer(lifecycleOwner, observer)
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        val surfaceView = remember { SurfaceView(context) }
        // The factory returns the same remembered SurfaceView, so the player keeps one surface
        // across recompositions.
        AndroidView(factory = { surfaceView }, modifier = Modifier.fillMaxSize())
        // The surface is handed to the player while the screen is started and taken back when it stops.
        DisposableEffect(lifecycleOwner, exoPlayer, surfaceView) {
            // The surface is set right away as well as on ON_START; the replayed ON_START just
            // sets the same surface again.
            exoPlayer.setVideoSurfaceView(surfaceView)
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> exoPlayer.setVideoSurfaceView(surfaceView)
                    Lifecycle.Event.ON_STOP -> exoPlayer.clearVideoSurfaceView(surfaceView)
                    else -> Unit
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            PlayerViewLifecycleDisposable(lifecycleOwner, observer)
        }

        Column(
            modifier = Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.55f)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            info.forEach { Text(it, color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp, maxLines = 3) }
            // The track row shows only when there is a choice, that is, two or more options.
            if (audioLanguageOptions.value.size > 1) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.player_audio_track), color = Color.White, fontSize = 14.sp)
                    audioLanguageOptions.value.forEach { option ->
                        OutlinedButton(onClick = { selectAudioTrack(exoPlayer, option, selectedAudioLanguageCode) }) {
                            // Compares "group:track" codes, so the highlight follows whatever last
                            // wrote selectedAudioLanguageCode.
                            val selected = option.languageCode == selectedAudioLanguageCode.value
                            Text(option.displayName, color = if (selected) Color(0xFFFFC107) else Color.White)
                        }
                    }
                }
            }
        }
        // The spinner hides whenever an error is shown, so the two never overlap in the centre.
        if (showPreparingSpinner.value && playerError.value == null) {
            CircularProgressIndicator(color = Color.White, modifier = Modifier.align(Alignment.Center))
        }
        playerError.value?.let {
            Text(it, color = Color.White, fontSize = 16.sp, modifier = Modifier.align(Alignment.Center).padding(32.dp))
        }
    }
}

/** Audio options as "group:track" codes from the player's current tracks; a movie with more than one is marked multi-audio. */
internal fun refreshMovieAudioOptionsFromExo(
    audioLanguageOptions: MutableState<List<AudioLanguageOption>>,
    selectedAudioLanguageCode: MutableState<String>,
    hasMultiAudio: MutableState<Boolean>,
    mediaType: String,
    movieStreamId: Int,
    hasReportedMovieAudioResult: MutableState<Boolean>,
    currentPosition: MutableState<Long>,
    duration: MutableState<Long>,
    activity: Activity,
    exoPlayerHolder: MutableState<ExoPlayer?>,
    favoriteChanged: MutableState<Boolean>,
    isFavorite: MutableState<Boolean>,
    exoPlayer: ExoPlayer
) {
    // For example, groups [video, audio with two tracks] give the codes "1:0" and "1:1"; the group
    // index counts every group, not only audio ones, so selectAudioTrack can look the group up
    // directly.
    val options = ArrayList<AudioLanguageOption>()
    var selectedCode = ""
    exoPlayer.currentTracks.groups.forEachIndexed { groupIndex, group ->
        if (group.type != C.TRACK_TYPE_AUDIO) return@forEachIndexed
        for (trackIndex in 0 until group.length) {
            val format = group.getTrackFormat(trackIndex)
            val code = "$groupIndex:$trackIndex"
            val name = format.label?.takeIf { it.isNotBlank() }
                ?: format.language?.takeIf { it.isNotBlank() }
                ?: "Audio ${options.size + 1}"
            options.add(AudioLanguageOption(languageCode = code, displayName = name))
            // If several tracks are marked selected, the last one wins; with none, the code stays
            // "".
            if (group.isTrackSelected(trackIndex)) selectedCode = code
        }
    }
    audioLanguageOptions.value = options
    selectedAudioLanguageCode.value = selectedCode
    hasMultiAudio.value = options.size > 1
    // A movie's track count is known once; a multi-audio one is stored for the badge of the movie grid.
    if (mediaType == "movie" && movieStreamId > 0 && options.isNotEmpty() && !hasReportedMovieAudioResult.value) {
        // Set even for a single-track movie, so the check runs once per screen and a later track
        // change adds nothing.
        hasReportedMovieAudioResult.value = true
        if (options.size > 1) {
            val repository = MovieDataRepository(activity)
            // Adds this id to the stored ids and writes them back.
            repository.saveMultiAudioMovieIds(repository.loadMultiAudioMovieIds() + movieStreamId)
        }
    }
}

private fun selectAudioTrack(exoPlayer: ExoPlayer, option: AudioLanguageOption, selectedAudioLanguageCode: MutableState<String>) {
    // mapNotNull drops non-numeric parts, so "1:x" yields one number and the size check returns; a
    // null code also returns.
    val (groupIndex, trackIndex) = option.languageCode?.split(':')?.mapNotNull { it.toIntOrNull() }
        ?.takeIf { it.size == 2 } ?: return
    // Tracks may have changed since the code was built, as after a failover, so the group is
    // fetched again and checked to be audio with the track in range.
    val group = exoPlayer.currentTracks.groups.getOrNull(groupIndex) ?: return
    if (group.type != C.TRACK_TYPE_AUDIO || trackIndex !in 0 until group.length) return
    // An override for the audio type replaces any earlier audio override, leaving just this track
    // selected in its group.
    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(trackIndex)))
        .build()
    // The choice is marked at once, ahead of any track change the player reports.
    selectedAudioLanguageCode.value = option.languageCode
}

/** The URL now playing: the active catch-up candidate for catch-up, else the active playback candidate; movieUrl when the list has none. */
internal fun currentPlaybackUrl(
    mediaType: String,
    playbackCandidates: List<String>,
    activePlaybackUrlIndex: MutableState<Int>,
    catchupCandidates: List<String>,
    activeCatchupUrlIndex: MutableState<Int>,
    movieUrl: String
): String = if (mediaType == "catchup") {
    // With no catch-up candidates, or an index past the end, movieUrl is played.
    catchupCandidates.getOrNull(activeCatchupUrlIndex.value) ?: movieUrl
} else {
    playbackCandidates.getOrNull(activePlaybackUrlIndex.value) ?: movieUrl
}

/** Moves catch-up playback to the next candidate URL with fresh retry flags; false when not catch-up or none is left. */
internal fun advanceCatchupCandidate(
    mediaType: String,
    activeCatchupUrlIndex: MutableState<Int>,
    catchupCandidates: List<String>,
    catchupRestartRetried: MutableState<Boolean>,
    catchupTsRetried: MutableState<Boolean>,
    catchupPlaybackStarted: MutableState<Boolean>,
    catchupAttemptStartMs: MutableLongState,
    showPreparingSpinner: MutableState<Boolean>,
    playerError: MutableState<String?>,
    movieUrl: String,
    exoPlayer: ExoPlayer,
    reason: String
): Boolean {
    // Movie and episode failover belongs to advancePlaybackCandidate; this path serves catch-up
    // only.
    if (mediaType != "catchup") return false
    val next = activeCatchupUrlIndex.value + 1
    // For example, with 3 candidates at index 2, getOrNull(3) is null and no state changes.
    val url = catchupCandidates.getOrNull(next) ?: return false
    activeCatchupUrlIndex.value = next
    // Each candidate gets its own restart and TS retries, and its start is timed afresh.
    catchupRestartRetried.value = false
    catchupTsRetried.value = false
    catchupPlaybackStarted.value = false
    catchupAttemptStartMs.longValue = 0L
    showPreparingSpinner.value = true
    playerError.value = null
    // Logged 1-based, so moving to index 1 of 3 prints "candidate 2/3".
    Log.d("CatchupRetry", "$reason: catch-up candidate ${next + 1}/${catchupCandidates.size}")
    playExoMediaUrl(exoPlayer, url)
    return true
}

/**
 * Moves movie or episode playback to the next candidate URL, resuming at the position reached;
 * false for catch-up or when none is left.
 */
internal fun advancePlaybackCandidate(
    mediaType: String,
    activePlaybackUrlIndex: MutableState<Int>,
    playbackCandidates: List<String>,
    playbackStarted: MutableState<Boolean>,
    currentPosition: MutableState<Long>,
    pendingInitialSeekMs: MutableState<Long>,
    playbackAttemptStartMs: MutableLongState,
    showPreparingSpinner: MutableState<Boolean>,
    playerError: MutableState<String?>,
    catchupCandidates: List<String>,
    activeCatchupUrlIndex: MutableState<Int>,
    movieUrl: String,
    exoPlayer: ExoPlayer,
    reason: String
): Boolean {
    // For example, with 3 candidates (lastIndex 2), index 1 moves to 2, while at index 2 the check
    // 3 > 2 returns false; an empty list also returns false.
    if (mediaType == "catchup" || activePlaybackUrlIndex.value + 1 > playbackCandidates.lastIndex) return false
    activePlaybackUrlIndex.value += 1
    // A position of zero keeps the previous pending seek, so a candidate that fails before any
    // progress still passes on the stored resume position.
    if (currentPosition.value > 0L) pendingInitialSeekMs.value = currentPosition.value
    // The new URL must report its own start before a pause may save a position again.
    playbackStarted.value = false
    playbackAttemptStartMs.longValue = 0L
    showPreparingSpinner.value = true
    playerError.value = null
    Log.d("PlayerFailover", "$reason: candidate ${activePlaybackUrlIndex.value + 1}/${playbackCandidates.size}")
    // Goes through currentPlaybackUrl, which reads the index just raised.
    playExoMediaUrl(
        exoPlayer,
        currentPlaybackUrl(mediaType, playbackCandidates, activePlaybackUrlIndex, catchupCandidates, activeCatchupUrlIndex, movieUrl)
    )
    return true
}

/**
 * Loads one URL as the only media item and starts it as soon as it is ready.
 */
internal fun playExoMediaUrl(exoPlayer: ExoPlayer, url: String) {
    // setMediaItem replaces whatever was loaded, and it must come before prepare so the new item
    // is the one prepared.
    exoPlayer.setMediaItem(MediaItem.fromUri(url))
    exoPlayer.prepare()
    exoPlayer.playWhenReady = true
}

/**
 * The MPEG-TS form of a live or timeshift stream URL: ".m3u8" becomes ".ts" and a URL without an
 * extension gets ".ts"; null for a blank URL, one already in TS, or one of another container.
 */
internal fun buildTsFallbackUrl(url: String): String? {
    // The query is split off first, so the extension test sees only the path, and the query is put
    // back unchanged.
    val path = url.substringBefore('?')
    val query = url.substring(path.length)
    val lastSegment = path.substringAfterLast('/')
    // For example, a URL ending in '/' has an empty last segment and gives null.
    if (url.isBlank() || lastSegment.isEmpty()) return null
    // For example, "live/u/p/12.m3u8?t=1" becomes "live/u/p/12.ts?t=1", "timeshift/u/p/60/12"
    // becomes "timeshift/u/p/60/12.ts", and "live/u/p/12.ts" gives null.
    return when {
        lastSegment.endsWith(".m3u8", ignoreCase = true) -> path.dropLast(".m3u8".length) + ".ts" + query
        '.' in lastSegment -> null
        else -> "$path.ts$query"
    }
}

/*
 * Copies ExoPlayer events into Compose state for the player screen and falls back to other URLs
 * when playback fails. Buffering records when an attempt started, READY syncs position and
 * duration, applies any pending initial seek, marks playback as started and refreshes audio
 * options, and errors go through an ordered list of fallbacks. The mediaType value "catchup"
 * decides which flags, timestamps and candidate lists are used, and every other value takes the
 * regular playback path. All state is MutableState passed in by the caller and shared with it, so
 * the listener writes into that state instead of keeping its own copy.
 */
package app.tvplus.streaming

import android.app.Activity
import android.os.SystemClock
import android.util.Log

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerScreenPlayerListener(
    private val mediaType: String,
    private val catchupAttemptStartMs: MutableLongState,
    private val playbackAttemptStartMs: MutableLongState,
    private val showPreparingSpinner: MutableState<Boolean>,
    private val currentPosition: MutableState<Long>,
    private val exoPlayer: ExoPlayer,
    private val duration: MutableState<Long>,
    private val isPlaying: MutableState<Boolean>,
    private val pendingInitialSeekMs: MutableState<Long>,
    private val catchupPlaybackStarted: MutableState<Boolean>,
    private val playbackStarted: MutableState<Boolean>,
    private val playerError: MutableState<String?>,
    private val audioLanguageOptions: MutableState<List<AudioLanguageOption>>,
    private val selectedAudioLanguageCode: MutableState<String>,
    private val hasMultiAudio: MutableState<Boolean>,
    private val movieStreamId: Int,
    private val hasReportedMovieAudioResult: MutableState<Boolean>,
    private val activity: Activity,
    private val exoPlayerHolder: MutableState<ExoPlayer?>,
    private val favoriteChanged: MutableState<Boolean>,
    private val isFavorite: MutableState<Boolean>,
    private val catchupRestartRetried: MutableState<Boolean>,
    private val catchupTsRetried: MutableState<Boolean>,
    private val playbackCandidates: List<String>,
    private val activePlaybackUrlIndex: MutableState<Int>,
    private val catchupCandidates: List<String>,
    private val activeCatchupUrlIndex: MutableState<Int>,
    private val movieUrl: String
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // The start time is written only while it is still 0, so repeated buffering within
                // one attempt keeps the earliest timestamp. A nonzero value is never overwritten
                // here.
                if (mediaType == "catchup" && catchupAttemptStartMs.longValue == 0L) {
                    catchupAttemptStartMs.longValue = SystemClock.elapsedRealtime()
                } else if (mediaType != "catchup" && playbackAttemptStartMs.longValue == 0L) {
                    playbackAttemptStartMs.longValue = SystemClock.elapsedRealtime()
                }
                showPreparingSpinner.value = true
            }
            Player.STATE_READY -> {
                currentPosition.value = exoPlayer.currentPosition.coerceAtLeast(0L)
                // C.TIME_UNSET means the duration is not known yet. Here it becomes 0, while the
                // ENDED, isPlaying and error handlers keep the previous duration.
                duration.value = exoPlayer.duration
                    .takeIf { it != C.TIME_UNSET }
                    ?.coerceAtLeast(0L)
                    ?: 0L
                isPlaying.value = exoPlayer.isPlaying

                // Apply the pending initial seek once the player reports readiness.
                val pendingSeek = pendingInitialSeekMs.value
                if (pendingSeek > 0L) {
                    // Example: with pendingSeek 60_000 the threshold is 58_500, so a position of
                    // 59_000 skips the seek and a position of 10_000 seeks to 60_000. With a
                    // pending seek of 1_000 the threshold is coerced to 0, and since the position
                    // is never negative, no seek happens.
                    val tolerance = 1_500L
                    if (currentPosition.value < (pendingSeek - tolerance).coerceAtLeast(0L)) {
                        // runCatching swallows any exception from seekTo, so a failed seek does
                        // not stop the rest of the READY handling.
                        runCatching { exoPlayer.seekTo(pendingSeek) }
                    }
                }
                // The pending seek is cleared even when the seek was skipped, so it is tried at
                // most once and later READY transitions, such as after rebuffering, never seek
                // again.
                pendingInitialSeekMs.value = 0L

                if (mediaType == "catchup") {
                    catchupPlaybackStarted.value = true
                } else {
                    playbackStarted.value = true
                }
                // Reaching READY counts as recovery, so an error shown by an earlier attempt is
                // cleared along with the spinner.
                playerError.value = null
                showPreparingSpinner.value = false
                // Audio options are refreshed here as well as in onTracksChanged, so they are
                // rebuilt as soon as the player is ready.
                refreshMovieAudioOptionsFromExo(
                    audioLanguageOptions,
                    selectedAudioLanguageCode,
                    hasMultiAudio,
                    mediaType,
                    movieStreamId,
                    hasReportedMovieAudioResult,
                    currentPosition,
                    duration,
                    activity,
                    exoPlayerHolder,
                    favoriteChanged,
                    isFavorite,
                    exoPlayer
                )
            }
            Player.STATE_ENDED -> {
                currentPosition.value = exoPlayer.currentPosition.coerceAtLeast(0L)
                duration.value = exoPlayer.duration
                    .takeIf { it != C.TIME_UNSET }
                    ?.coerceAtLeast(0L)
                    ?: duration.value
                isPlaying.value = false
            }
        }
    }

    // Position and duration are synced on every change. Only a change to playing marks playback as
    // started and clears the error and spinner; a pause leaves the spinner as it is.
    override fun onIsPlayingChanged(isPlayingNow: Boolean) {
        isPlaying.value = isPlayingNow
        currentPosition.value = exoPlayer.currentPosition.coerceAtLeast(0L)
        duration.value = exoPlayer.duration
            .takeIf { it != C.TIME_UNSET }
            ?.coerceAtLeast(0L)
            ?: duration.value
        if (isPlayingNow) {
            if (mediaType == "catchup") {
                catchupPlaybackStarted.value = true
            } else {
                playbackStarted.value = true
            }
            playerError.value = null
            showPreparingSpinner.value = false
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        refreshMovieAudioOptionsFromExo(
            audioLanguageOptions,
            selectedAudioLanguageCode,
            hasMultiAudio,
            mediaType,
            movieStreamId,
            hasReportedMovieAudioResult,
            currentPosition,
            duration,
            activity,
            exoPlayerHolder,
            favoriteChanged,
            isFavorite,
            exoPlayer
        )
    }

    // Fallbacks are tried in this order: advance the catch-up candidate, advance the playback
    // candidate on a startup failure, advance it on any failure, retry the same catch-up URL once,
    // then retry with an MPEG-TS URL once. The first step that starts a new attempt returns, and
    // if none does, the error is shown.
    override fun onPlayerError(error: PlaybackException) {
        currentPosition.value = exoPlayer.currentPosition.coerceAtLeast(0L)
        duration.value = exoPlayer.duration
            .takeIf { it != C.TIME_UNSET }
            ?.coerceAtLeast(0L)
            ?: duration.value
        isPlaying.value = false
        // The URL is captured before any candidate is advanced, so the same-URL retry and the TS
        // fallback below use the URL that just failed.
        val currentUrl = currentPlaybackUrl(
            mediaType,
            playbackCandidates,
            activePlaybackUrlIndex,
            catchupCandidates,
            activeCatchupUrlIndex,
            movieUrl
        )
        val hasRenderedPlayback = if (mediaType == "catchup") {
            catchupPlaybackStarted.value
        } else {
            playbackStarted.value
        }
        // Example: at position 0 with playbackStarted false this is true, and once anything has
        // rendered or the position has moved past 0 it is false.
        val startupUnstable = currentPosition.value <= 0L && !hasRenderedPlayback

        // This runs for every media type. A true result means another attempt has taken over, so
        // none of the later steps run.
        if (
            advanceCatchupCandidate(
                mediaType = mediaType,
                activeCatchupUrlIndex = activeCatchupUrlIndex,
                catchupCandidates = catchupCandidates,
                catchupRestartRetried = catchupRestartRetried,
                catchupTsRetried = catchupTsRetried,
                catchupPlaybackStarted = catchupPlaybackStarted,
                catchupAttemptStartMs = catchupAttemptStartMs,
                showPreparingSpinner = showPreparingSpinner,
                playerError = playerError,
                movieUrl = movieUrl,
                exoPlayer = exoPlayer,
                reason = "player error"
            )
        ) {
            return
        }

        // When this call returns false, the next block calls advancePlaybackCandidate again with
        // the reason "player error".
        if (
            mediaType != "catchup" &&
            startupUnstable &&
            advancePlaybackCandidate(
                mediaType = mediaType,
                activePlaybackUrlIndex = activePlaybackUrlIndex,
                playbackCandidates = playbackCandidates,
                playbackStarted = playbackStarted,
                currentPosition = currentPosition,
                pendingInitialSeekMs = pendingInitialSeekMs,
                playbackAttemptStartMs = playbackAttemptStartMs,
                showPreparingSpinner = showPreparingSpinner,
                playerError = playerError,
                catchupCandidates = catchupCandidates,
                activeCatchupUrlIndex = activeCatchupUrlIndex,
                movieUrl = movieUrl,
                exoPlayer = exoPlayer,
                reason = "startup error"
            )
        ) {
            return
        }

        if (
            mediaType != "catchup" &&
            advancePlaybackCandidate(
                mediaType = mediaType,
                activePlaybackUrlIndex = activePlaybackUrlIndex,
                playbackCandidates = playbackCandidates,
                playbackStarted = playbackStarted,
                currentPosition = currentPosition,
                pendingInitialSeekMs = pendingInitialSeekMs,
                playbackAttemptStartMs = playbackAttemptStartMs,
                showPreparingSpinner = showPreparingSpinner,
                playerError = playerError,
                catchupCandidates = catchupCandidates,
                activeCatchupUrlIndex = activeCatchupUrlIndex,
                movieUrl = movieUrl,
                exoPlayer = exoPlayer,
                reason = "player error"
            )
        ) {
            return
        }

        // The retry flags are only ever set to true in this class, so each catch-up retry runs at
        // most once for the life of the state passed in.
        if (mediaType == "catchup" && !catchupRestartRetried.value) {
            catchupRestartRetried.value = true
            Log.d("CatchupRetry", "Player error, retrying same catch-up URL once")
            showPreparingSpinner.value = true
            playExoMediaUrl(exoPlayer, currentUrl)
            return
        }

        if (mediaType == "catchup" && !catchupTsRetried.value) {
            // A null result from buildTsFallbackUrl skips this step and falls through to showing
            // the error.
            val tsUrl = buildTsFallbackUrl(currentUrl)
            if (tsUrl != null) {
                catchupTsRetried.value = true
                Log.d("CatchupRetry", "Catch-up retry with MPEG-TS URL: $tsUrl")
                showPreparingSpinner.value = true
                playExoMediaUrl(exoPlayer, tsUrl)
                return
            }
        }

        // Reaching this point means every fallback declined, so the spinner is hidden and a
        // sanitized message replaces the raw exception text.
        showPreparingSpinner.value = false
        playerError.value = ErrorSanitizer.sanitizeForUI(error.message, "PlayerActivity")
    }
}

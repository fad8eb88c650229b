package app.tvplus.streaming

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

/** Starts playback screens for live content. */
object LivePlaybackEngine {
    /**
     * Opens the replay player (CatchupActivity) on [streamUrl] with the channel and programme
     * names. Without an activity the start needs a new task.
     */
    fun playCatchupProgram(
        context: Context,
        activity: Activity?,
        channelName: String,
        programTitle: String,
        programStartMs: Long,
        programEndMs: Long,
        streamUrl: String
    ) {
        Log.d("LivePlaybackEngine", "Replay of '$programTitle' (${(programEndMs - programStartMs) / 60_000} min)")
        val intent = Intent(activity ?: context, CatchupActivity::class.java).apply {
            putExtra("replay_url", streamUrl)
            putExtra("channel_name", channelName)
            putExtra("stream_name", programTitle)
            if (activity == null) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        (activity ?: context).startActivity(intent)
    }
}

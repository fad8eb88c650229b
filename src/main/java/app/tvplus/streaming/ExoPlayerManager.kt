/*
 * Builds and tears down media3 ExoPlayer instances for network streams. createPlayer puts an HTTP
 * data source with 30-second connect and read timeouts, cross-protocol redirects and a fixed user
 * agent inside a DefaultDataSource, which the media source factory then uses for every item. It
 * returns a player set to start as soon as it is prepared. Callers own that player and hand it
 * back to releasePlayer to stop, clear and release it.
 */
package app.tvplus.streaming

import android.content.Context
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * Manager to initialize and configure ExoPlayer with proper IPTV streaming configuration
 */
object ExoPlayerManager {
    
    /**
     * Initialize ExoPlayer with optimal configuration for IPTV streams
     */
    @OptIn(UnstableApi::class)
    fun createPlayer(context: Context): ExoPlayer {
        // Cross-protocol redirects let an http URL redirect to https or the reverse, which
        // DefaultHttpDataSource refuses unless this is set.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(30000)
            .setReadTimeoutMs(30000)
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("TVplus/1.0")
        
        // DefaultDataSource reads file, asset and content URIs itself and sends only http(s) URIs
        // through the HTTP factory above.
        val dataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)
        
        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context).setDataSourceFactory(dataSourceFactory)
            )
            .build()
            .apply {
                // Enable auto-play
                playWhenReady = true
                
                Log.d("ExoPlayerManager", "ExoPlayer created with IPTV configuration")
            }
    }
    
    /**
     * Release ExoPlayer and free resources
     */
    fun releasePlayer(player: ExoPlayer?) {
        // A null player is a no-op, and any Exception from stop, clear or release is logged rather
        // than thrown to the caller.
        player?.apply {
            try {
                stop()
                clearMediaItems()
                release()
                Log.d("ExoPlayerManager", "ExoPlayer released")
            } catch (e: Exception) {
                Log.e("ExoPlayerManager", "Error releasing ExoPlayer", e)
            }
        }
    }
}

package com.app.thebeat

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo

/**
 * The bound service that holds the player of the station's stream, so playback outlives the
 * activity's screen.
 */
class PlayerService : Service() {

    inner class PlayerBinder : Binder() {
        fun getService(): PlayerService = this@PlayerService
    }

    private val binder = PlayerBinder()
    var player: SimpleExoPlayer? = null
        private set

    // The latest stream title the player read, null before any.
    var currentMetadata: String? = null
        private set

    private val metadataListener = object : Player.Listener {
        override fun onMetadata(metadata: Metadata) {
            for (i in 0 until metadata.length()) {
                val entry = metadata.get(i)
                if (entry is IcyInfo && entry.title != null) {
                    currentMetadata = entry.title
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        player = SimpleExoPlayer.Builder(this).build().also { it.addListener(metadataListener) }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    fun play() {
        val player = player ?: return
        // Prepared on the first play, and again after an error has left the player idle.
        if (player.playbackState == Player.STATE_IDLE) {
            player.setMediaItem(MediaItem.fromUri(STREAM_URL))
            player.prepare()
        }
        player.play()
    }

    fun pause() {
        player?.pause()
    }

    fun setVolume(volume: Float) {
        player?.volume = volume
    }

    override fun onDestroy() {
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object {
        private const val STREAM_URL = "https://s11.citrus3.com:2020/stream"
    }
}

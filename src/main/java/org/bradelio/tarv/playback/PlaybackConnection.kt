package org.bradelio.tarv.playback

import android.content.ComponentName
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import org.bradelio.tarv.model.RadioStation

/**
 * UI-side connection to [PlaybackService]. Holds a MediaController and exposes
 * play/pause/transport calls. Connect is idempotent and retries a few times on failure.
 */
class PlaybackConnection(private val context: Context) {
    /**
     * Stays null until a connection succeeds; release() sets it back to null so connect() can
     * build a new one.
     */
    private var controller: MediaController? = null
    private var connecting = false
    private var retries = 0
    /**
     * Holds only one waiting command, so a later call made before the connection is ready replaces
     * an earlier one.
     */
    private var pending: (() -> Unit)? = null

    var isPlaying by mutableStateOf(false); private set
    var current by mutableStateOf<MediaItem?>(null); private set
    /** True once anything has been loaded (even paused). */
    var hasMedia by mutableStateOf(false); private set
    /** True when the loaded media has played to its end (not stopped/cleared — that's `!hasMedia`). */
    var ended by mutableStateOf(false); private set

    /**
     * Copies player state into Compose state after each batch of events, so the UI recomposes from
     * these fields only.
     */
    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            isPlaying = player.isPlaying
            current = player.currentMediaItem
            hasMedia = player.mediaItemCount > 0
            ended = player.playbackState == Player.STATE_ENDED
        }
    }

    /**
     * On failure try again right away, bounded so a permanently-unavailable service
     * can't spin forever.
     */
    fun connect() {
        // Makes repeated calls no-ops while a controller exists or a build is still in flight.
        if (controller != null || connecting) return
        connecting = true
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token)
            .setListener(object : MediaController.Listener {
                override fun onDisconnected(controller: MediaController) = release()
            })
            .buildAsync()
        // Runs on the main thread, so the state writes and the pending command happen where the UI
        // reads them.
        future.addListener({
            connecting = false
            val c = runCatching { future.get() }.getOrNull()
            if (c == null) {
                // Three retries after the first try, so at most four builds. connecting is already
                // false, so the recursive call is not blocked.
                if (retries++ < 3) connect() // bounded retry
                else pending = null          // drop the queued work so nothing runs later
                return@addListener
            }
            // Gives a later reconnect (after release) the full retry budget again.
            retries = 0
            controller = c
            c.addListener(listener)
            // The listener only reports later events, so the current state is copied once here.
            isPlaying = c.isPlaying
            ended = c.playbackState == Player.STATE_ENDED
            current = c.currentMediaItem
            hasMedia = c.mediaItemCount > 0
            // Run the transport command that was waiting on the connection, if any.
            pending?.invoke()
            pending = null
        }, ContextCompat.getMainExecutor(context))
    }

    /** Run `block` against the controller, waiting for the connection if it isn't ready yet. */
    private fun whenReady(block: MediaController.() -> Unit) {
        // The queued block reads controller when it runs, not now, so it does nothing if the
        // connection never came up.
        val c = controller
        if (c != null) c.block()
        else { pending = { controller?.block() }; connect() }
    }

    fun playQueue(items: List<MediaItem>, startIndex: Int, loop: Boolean = false) {
        whenReady {
            repeatMode = if (loop) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
            setMediaItems(items, startIndex, 0L); prepare(); play()
        }
    }

    fun playStation(station: RadioStation) {
        // Forces repeat off so a looping queue's mode does not carry over to a live stream.
        whenReady { repeatMode = Player.REPEAT_MODE_OFF; setMediaItem(station.toLiveMediaItem(context)); prepare(); play() }
    }

    /** Fully stop playback and clear the loaded item. */
    fun stop() { controller?.run { stop(); clearMediaItems() } }
    /**
     * Unlike the play calls, these do nothing when not connected and are never queued.
     */
    fun togglePlayPause() { controller?.let { if (it.isPlaying) it.pause() else it.play() } }
    fun next() { controller?.seekToNextMediaItem() }
    fun prev() { controller?.seekToPreviousMediaItem() }
    fun seekTo(ms: Long) { controller?.seekTo(ms.coerceAtLeast(0L)) }
    fun positionMs(): Long = (controller?.currentPosition ?: 0L).coerceAtLeast(0L)
    /**
     * Unknown or live duration (C.TIME_UNSET, a negative value) reads as 0.
     */
    fun durationMs(): Long = (controller?.duration ?: 0L).coerceAtLeast(0L)

    /**
     * Also reached from onDisconnected. The listener is removed first so no late event writes
     * state after the reset.
     */
    fun release() {
        controller?.removeListener(listener)
        controller?.release(); controller = null
        isPlaying = false; current = null; hasMedia = false; ended = false
    }
}

package org.bradelio.tarv.playback

import androidx.annotation.OptIn
import androidx.media3.common.ForwardingSimpleBasePlayer
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.UnstableApi
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Wraps the player so the OS/BT/lock-screen transport exposes ⏮/⏭ for live radio and
 * library items. Those buttons arrive in [handleSeek]; [getState] adds the seek commands
 * so they are offered. Radio keeps station-hopping; a library item at the end of its list
 * wraps to the first on ⏭.
 */
@OptIn(UnstableApi::class)
class TarvPlayer(
    private val inner: Player,
    private val switcher: StationSwitcher,
) : ForwardingSimpleBasePlayer(inner) {

    /** Invoked after each Stop handled by this player. */
    var onStopRequested: (() -> Unit)? = null

    // Identify by an explicit mediaType on the ITEM's metadata — the library items carry
    // MEDIA_TYPE_MUSIC, live radio carries MEDIA_TYPE_RADIO_STATION.
    private val isLiveRadio: Boolean
        get() = inner.currentMediaItem?.mediaMetadata?.mediaType == MediaMetadata.MEDIA_TYPE_RADIO_STATION
    private val isLibrary: Boolean
        get() = inner.currentMediaItem?.mediaMetadata?.mediaType == MediaMetadata.MEDIA_TYPE_MUSIC

    /**
     * The delegate's stop is issued before the callback runs.
     */
    override fun handleStop(): ListenableFuture<*> {
        val result = super.handleStop()
        onStopRequested?.invoke()
        return result
    }

    /**
     * Items that are neither radio nor library keep only the inner player's commands.
     */
    override fun getState(): SimpleBasePlayer.State {
        val s = super.getState()
        // Enable transport for a live station (switching) and for a library item (track walk).
        if (!isLiveRadio && !isLibrary) return s
        return s.buildUpon()
            .setAvailableCommands(
                s.availableCommands.buildUpon()
                    .add(Player.COMMAND_SEEK_TO_NEXT)
                    .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                    .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .build()
            )
            .build()
    }

    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> =
        when (seekCommand) {
            // Any next/prev gesture over LIVE RADIO hops the station (prev/next represent station).
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_NEXT -> if (isLiveRadio) {
                // The switcher replaces the item on the player directly, so the base seek has
                // nothing left to do and a completed future is returned.
                switcher.next()
                Futures.immediateVoidFuture()
            } else if (isLibrary && inner.mediaItemCount > 0 &&
                inner.currentMediaItemIndex >= inner.mediaItemCount - 1
            ) {
                // A LIBRARY NEXT clicked on the FINAL item wraps to the first.
                inner.seekTo(0, 0L)
                Futures.immediateVoidFuture()
            } else {
                // Library items before the last, and other items, get the default seek.
                super.handleSeek(mediaItemIndex, positionMs, seekCommand)
            }
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS -> if (isLiveRadio) {
                switcher.prev()
                Futures.immediateVoidFuture()
            } else {
                // Previous in the library has no wrap and uses the default seek.
                super.handleSeek(mediaItemIndex, positionMs, seekCommand)
            }
            // Everything else flows to the delegate.
            else -> super.handleSeek(mediaItemIndex, positionMs, seekCommand)
        }
}

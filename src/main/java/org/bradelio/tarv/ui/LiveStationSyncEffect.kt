/*
 * Keeps curStation matched to the playback connection's current radio-station item. When the
 * stream URL changes, it switches the overlay to LIVE, hides the track list, briefly suppresses
 * tear and fires a CRT effect.
 */
package org.bradelio.tarv.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaMetadata
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.playback.PlaybackConnection

internal suspend fun liveStationSyncEffect(
    playback: PlaybackConnection,
    curStation: MutableState<RadioStation?>,
    crtState: CrtState,
    mode: MutableState<OverlayMode>,
    showTracks: MutableState<Boolean>,
    suppressTearUntil: MutableFloatState,
) {
    val item = playback.current ?: return
    if (item.mediaMetadata.mediaType != MediaMetadata.MEDIA_TYPE_RADIO_STATION) {
        return
    }
    // A matching URL means the station is already current, so returning here avoids firing the
    // effect again.
    if (item.mediaId == readCurStation(curStation)?.url) {
        return
    }
    // resolve locally by stream URL first; otherwise build a station from the item
    val st = StationStore.all.value.find { it.url == item.mediaId }
    // The fallback station takes the metadata station name, or a dash if there is none, and is
    // given the type mp3.
    val s = st ?: RadioStation(item.mediaMetadata.station?.toString() ?: "—", item.mediaId, "mp3")
    writeCurStation(curStation, s)
    writeMode(mode, OverlayMode.LIVE)
    writeShowTracks(showTracks, false)
    // The suppression deadline is 1.5 after the current CRT time, so time 10.0 gives 11.5.
    writeSuppressTearUntil(suppressTearUntil, crtState.time + 1.5f)
    crtState.fire(7f, 0.6f)
}

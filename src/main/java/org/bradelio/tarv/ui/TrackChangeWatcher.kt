package org.bradelio.tarv.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.bradelio.tarv.playback.PlaybackConnection
import org.bradelio.tarv.record.RecorderUiState
import org.bradelio.tarv.viz.VisualizerView

/**
 * Auto-change the preset on song change, unless the preset is locked.
 */
internal suspend fun trackChangeWatcher(
    playback: PlaybackConnection,
    crtState: CrtState,
    modeState: MutableState<OverlayMode>,
    recState: State<RecorderUiState>,
    lastKeyState: MutableState<String?>,
    suppressTearUntil: MutableFloatState,
    lockedState: MutableState<Boolean>,
    cast: CastController,
    phoneView: VisualizerView,
) {
    // Library mode keys on the media id; otherwise on the recorder's title, with blank treated as
    // no title.
    val key = if (modeState.value == OverlayMode.LIBRARY) playback.current?.mediaId
    else recState.value.nowTitle?.takeIf { it.isNotBlank() }
    if (key == null) { /* no identity yet; leave lastTrackKey alone */ }
    else {
        val last = lastKeyState.value
        // The first key is only recorded. A change also waits until crtState.time reaches the tear
        // value.
        if (last != null && key != last && crtState.time >= suppressTearUntil.floatValue) {
            // Fire the CRT effect for the track change.
            crtState.fire(10f, 0.6f)
            // A locked preset still gets the CRT effect but keeps its preset.
            if (!lockedState.value) cast.active(phoneView).nextPreset()
        }
        // Stored even when the effect was skipped, so the same change never fires later.
        lastKeyState.value = key
    }
}

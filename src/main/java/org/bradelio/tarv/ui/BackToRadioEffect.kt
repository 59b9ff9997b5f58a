/*
 * Returns the UI to radio through backToRadio once library playback has ended; in any other case
 * the effect changes no state.
 */
package org.bradelio.tarv.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.playback.PlaybackConnection

internal suspend fun backToRadioEffect(
    playback: PlaybackConnection,
    mode: MutableState<OverlayMode>,
    curStation: MutableState<RadioStation?>,
    ctx: Context,
    crtState: CrtState,
    prefs: SharedPreferences,
    showTracks: MutableState<Boolean>,
    suppressTearUntil: MutableFloatState,
) {
    // The mode check limits the switch to LIBRARY, so an ended flag seen while LIVE or IDLE does
    // nothing.
    if (readMode(mode) == OverlayMode.LIBRARY && playback.ended) {
        backToRadio(
            curStation,
            ctx,
            playback,
            crtState,
            prefs,
            mode,
            showTracks,
            suppressTearUntil,
        )
    }
}

/*
 * Handles a click on one station-menu entry. It closes the menu first, then either opens the
 * others list or tunes to the entry's station and fires a CRT effect. Every value it needs is
 * passed in at construction, so an instance can be used directly as a () -> Unit callback.
 */
package org.bradelio.tarv.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.Track
import org.bradelio.tarv.playback.PlaybackConnection

internal class StationMenuClick(
    private val isOthers: Boolean,
    private val st: RadioStation,
    private val crtState: CrtState,
    private val stationMenu: MutableState<Boolean>,
    private val ctx: Context,
    private val playback: PlaybackConnection,
    private val tracks: State<List<Track>>,
    private val allStations: State<List<RadioStation>>,
    private val curStation: MutableState<RadioStation?>,
    private val mode: MutableState<OverlayMode>,
    private val prefs: SharedPreferences,
    private val showTracks: MutableState<Boolean>,
    private val suppressTearUntil: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // The menu is closed before branching, so it is hidden on both paths.
        writeStationMenu(stationMenu, false)
        if (isOthers) {
            // The others entry ignores st and opens the others list instead of tuning.
            enterOthers(ctx, playback, tracks, allStations, curStation, mode)
        } else {
            tuneStation(
                ctx,
                playback,
                crtState,
                prefs,
                curStation,
                mode,
                showTracks,
                suppressTearUntil,
                st,
            )
            // This runs only after tuneStation returns, and uses the same 7f and 0.6f arguments
            // that the live-station sync passes to fire.
            crtState.fire(7f, 0.6f)
        }
    }
}

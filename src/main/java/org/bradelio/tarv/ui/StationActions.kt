package org.bradelio.tarv.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.Track
import org.bradelio.tarv.playback.PlaybackConnection
import org.bradelio.tarv.playback.toMediaItem
import org.bradelio.tarv.record.RecorderService
import org.bradelio.tarv.util.Haptics

/** The pseudo-station whose rows are the saved tracks that no station owns. */
internal val OTHERS = RadioStation("Others", "tarv://others", "mp3")

/** Play [st] live, record it when it is recordable, and remember it as the last station. */
internal fun tuneStation(
    ctx: Context,
    playback: PlaybackConnection,
    crtState: CrtState,
    prefs: SharedPreferences,
    curStation: MutableState<RadioStation?>,
    mode: MutableState<OverlayMode>,
    showTracks: MutableState<Boolean>,
    suppressTearUntil: MutableFloatState,
    st: RadioStation,
) {
    playback.playStation(st)
    if (st.recordable) RecorderService.tune(ctx, st) else RecorderService.stopIfRunning()
    prefs.edit().putString("last_station_url", st.url).putString("last_station_name", st.name)
        .putString("last_station_codec", st.codec).apply()
    writeCurStation(curStation, st)
    writeMode(mode, OverlayMode.LIVE)
    writeShowTracks(showTracks, false)
    writeSuppressTearUntil(suppressTearUntil, crtState.time + 1.5f)
    Haptics.tick(ctx)
}

/** Play the saved tracks that belong to no station ("Others") as a library queue. */
internal fun enterOthers(
    ctx: Context,
    playback: PlaybackConnection,
    tracks: State<List<Track>>,
    allStations: State<List<RadioStation>>,
    curStation: MutableState<RadioStation?>,
    mode: MutableState<OverlayMode>,
) {
    val others = tracks.value.filter { ownerOf(it.station, allStations.value) == null }
    if (others.isEmpty()) return
    RecorderService.stopIfRunning()
    playback.playQueue(others.map { it.toMediaItem() }, 0)
    writeCurStation(curStation, OTHERS)
    writeMode(mode, OverlayMode.LIBRARY)
    Haptics.tick(ctx)
}

/** After a library queue: tune the last live station again (the first station if none is known). */
internal fun backToRadio(
    curStation: MutableState<RadioStation?>,
    ctx: Context,
    playback: PlaybackConnection,
    crtState: CrtState,
    prefs: SharedPreferences,
    mode: MutableState<OverlayMode>,
    showTracks: MutableState<Boolean>,
    suppressTearUntil: MutableFloatState,
) {
    val all = StationStore.all.value
    val last = prefs.getString("last_station_url", null)
    val st = all.firstOrNull { it.url == last } ?: all.firstOrNull()
    if (st == null) { writeMode(mode, OverlayMode.IDLE); return }
    tuneStation(ctx, playback, crtState, prefs, curStation, mode, showTracks, suppressTearUntil, st)
}

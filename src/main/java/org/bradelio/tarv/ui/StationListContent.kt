package org.bradelio.tarv.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.RuntimeShader
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.Track
import org.bradelio.tarv.playback.PlaybackConnection
import org.bradelio.tarv.util.Haptics

/**
 * Draws one row per station in the station menu plus a discovery footer. Each callback writes back
 * into the passed-in state holders rather than returning values.
 */
@Composable
internal fun BoxWithConstraintsScope.StationListContent(
    density: Density,
    crtState: CrtState,
    stationMenuShader: RuntimeShader,
    sortedStations: List<RadioStation>,
    savedCounts: Map<String, Int>,
    ctx: Context,
    tracks: State<List<Track>>,
    allStations: State<List<RadioStation>>,
    playback: PlaybackConnection,
    prefs: SharedPreferences,
    bottomBarPx: MutableIntState,
    curStation: MutableState<RadioStation?>,
    manageStation: MutableState<RadioStation?>,
    stationMenu: MutableState<Boolean>,
    mode: MutableState<OverlayMode>,
    showTracks: MutableState<Boolean>,
    suppressTearUntil: MutableFloatState,
    similarSeed: MutableState<RadioStation?>,
    showDiscover: MutableState<Boolean>,
) {
    // Cap the menu to the space above the boxed (non-overlapping)
    // bottom bar; a short list just sizes to its content.
    val maxH = (maxHeight - with(density) { bottomBarPx.intValue.toDp() } - 16.dp)
        .coerceIn(160.dp, 420.dp)
    // Worked example: 800dp available and a 56dp bar leaves 728dp, which clamps to 420dp. A 150dp
    // remainder is raised to 160dp.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maxH)
            .background(TarvColors.bg.copy(alpha = 0.88f))
            .crt(crtState, stationMenuShader),
    ) {
        items(sortedStations) { st ->
            val saved = savedCounts[st.id] ?: 0
            // Match the playing station by stream URL rather than by id.
            val cur = curStation.value?.streamUrl == st.streamUrl
            // Only the playing row takes the first track, so only it can show track-specific art.
            val track = if (cur) tracks.value.firstOrNull() else null
            val thumb = resolveThumb(ctx, st, track)
            // Reordering only applies to stations that are real saved entries.
            val saveIdx = if (st.saved) {
                // Position in the full list, not in sortedStations. Remove, toggleFavorite and
                // moveStation all take this index. Unsaved rows get -1, which leaves onReorder
                // null.
                allStations.value.indexOfFirst { it.id == st.id }
            } else {
                -1
            }
            // curStreamHqFallback is true only on the playing row, and only when the codec
            // playback reports is one of that station's fallback names.
            StationRowM3u(
                name = st.name,
                codec = st.codec,
                saveCount = saved,
                current = cur,
                thumbUrl = thumb,
                favorite = st.favorite,
                savedCopy = st.saved,
                hq = st.hq,
                hqFallbackName = st.hqFallbackName,
                curStreamHqFallback = cur && curStation.value?.hqFallbackNames
                    ?.contains(playback.state.value.codec) == true,
                t = playback.hq.collectAsState().value,
                onToggleHq = {
                    crtState.fire(6.0f)
                    playback.toggleHq(st.name, st.streamUrl, speediness = st.speediness)
                    if (!playback.hq.value && cur) {
                        // Read after toggleHq, so this is the value the toggle left. When HQ ends
                        // up off on the playing row, tear effects are held back for 400 ms of
                        // elapsedRealtime.
                        suppressTearUntil.floatValue = (SystemClock.elapsedRealtime() + 400L).toFloat()
                    }
                    Haptics.tick(ctx)
                },
                // Speediness is offered only on the row that is currently playing.
                efficiency = st.speediness,
                onToggleEfficiency = if (cur) ({
                    // Persisted value may be null (= follow the global toggle), so
                    // the current effective value comes off the playback instance.
                    val now = playback.efficiency.value
                    // Only saved entries persist the choice. With now = true, a station that
                    // follows the global toggle (null) is stored as false; one with its own value
                    // goes back to null.
                    if (st.saved) {
                        StationRepository.setSpeediness(
                            ctx,
                            st.id,
                            if (st.speediness == null) !now else null,
                        )
                    }
                    // The replayed copy carries the flipped value and is marked neither saved nor
                    // favorite.
                    val flipped = st.copy(speediness = !now, saved = false, favorite = false)
                    val speedinessChanged = if (st.speediness == null) flipped.speediness != !now else null
                    playback.playRadioStation(
                        flipped,
                        hq = playback.hq.value,
                        speediness = speedinessChanged,
                        albumLabel = flipped.name,
                    )
                    Haptics.tick(ctx)
                }) else null,
                onPlay = {
                    playback.playRadioStation(st, hq = playback.hq.value, speediness = st.speediness, albumLabel = st.name)
                    StationRepository.markListened(st, prefs)
                    Haptics.tick(ctx)
                },
                onSave = { crtState.fire(6.0f); StationRepository.addFromPreset(st, prefs) },
                onEdit = { manageStation.value = st },
                onDelete = {
                    crtState.firePropose(6.0f)
                    stationMenu.value = false
                    // Capture identity before remove().
                    val name = st.name
                    val hadArt = st.saveCount > 0
                    pendingStationDelete = st
                    if (saveIdx >= 0) StationRepository.remove(saveIdx, prefs)
                    // Undo restores the station and, when it had saved art, re-binds it.
                    (ctx as? MainActivityX)?.showUndo(
                        message = "\u201CStation deleted\u201D",
                        onUndo = {
                            StationRepository.add(st, prefs)
                            if (hadArt) MediaRepository.rebindDeletedStation(ctx, name)
                            pendingStationDelete = null
                            Haptics.tick(ctx)
                        },
                        consumed = { !it },
                    )
                },
                onStar = {
                    if (st.saved) {
                        // Captured before the toggle so the undo message names the state being
                        // left. Undo toggles the same index again.
                        val wasFav = st.favorite
                        StationRepository.toggleFavorite(saveIdx, prefs)
                        Haptics.tick(ctx)
                        (ctx as? MainActivityX)?.showUndo(
                            message = if (wasFav) "Favorite removed" else "Favorite added",
                            onUndo = { StationRepository.toggleFavorite(saveIdx, prefs) },
                        )
                    } else {
                        // An unsaved preset is saved as a favorite in one step. With toast = null,
                        // the undo bar below is the confirmation.
                        StationRepository.addFromPreset(st.copy(favorite = true), prefs, toast = null)
                        Haptics.tick(ctx)
                        (ctx as? MainActivityX)?.showUndo(
                            message = "Saved",
                            onUndo = { StationRepository.remove(StationRepository.stations.value.indexOfFirst { it.id == st.id }, prefs) },
                        )
                    }
                },
                onSimilar = {
                    mode.value = OverlayMode.STATIONS
                },
                onReorder = saveIdx.takeIf { it >= 0 }?.let { idx ->
                    { delta -> StationRepository.moveStation(idx, delta, prefs); Unit }
                },
            )
        }

        // Footer: closes the menu and opens station discovery.
        item {
            Text(
                "Discover new stations…",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The menu closes and the seed is cleared first, so discovery opens with
                        // no seed station.
                        stationMenu.value = false
                        similarSeed.value = null
                        showDiscover.value = true
                    }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = TarvColors.accent,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/*
 * Shows the station menu as a height-capped LazyColumn over a translucent background with the CRT
 * shader applied. It lists every station in sortedStations, in that order, followed by a discover
 * footer. Nearly all of the passed-in state goes unchanged to StationItem, which handles each row;
 * DiscoverItem gets only stationMenu, similarSeed and showDiscover.
 */
package org.bradelio.tarv.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.RuntimeShader
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.Track
import org.bradelio.tarv.playback.PlaybackConnection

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
    // Worked cap: with maxHeight 800dp and a 56dp bar, 800−56−16 = 728dp is clamped to 420dp. With
    // 200dp, 200−56−16 = 128dp is raised to 160dp, so the floor can exceed the room left. heightIn
    // sets only a maximum, so a short list stays smaller.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maxH)
            .background(TarvColors.bg.copy(alpha = 0.88f))
            .crt(crtState, stationMenuShader),
    ) {
        // One StationItem row per station, in the given order, then the discovery footer.
        val rows = StationItem(
            sortedStations, savedCounts, ctx, tracks, allStations, playback, crtState, prefs,
            curStation, manageStation, stationMenu, mode, showTracks, suppressTearUntil,
        )
        // The item count comes from sortedStations.size, so every index passed to Content is valid
        // for that list; an empty list yields only the footer.
        items(sortedStations.size) { i -> with(rows) { Content(i) } }
        // The footer is always the last entry and appears even when there are no stations.
        item { with(DiscoverItem(stationMenu, similarSeed, showDiscover)) { Content() } }
    }
}

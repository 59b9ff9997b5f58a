/*
 * Draws one row of a lazy station list for the station at a given index, labelling it with its
 * name, a saved count looked up by name and a suffix. Tap and long-press are delegated to
 * StationMenuClick and ManageStationClick, which receive the shared state holders, playback
 * connection and preferences that this class only passes through. Content needs a LazyItemScope
 * receiver and an index within items.
 */
package org.bradelio.tarv.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.Track
import org.bradelio.tarv.playback.PlaybackConnection

/** One station row: name, saved count and either a play-only tag or the genre. */
class StationItem(
    private val items: List<RadioStation>,
    private val savedCounts: Map<String, Int>,
    private val ctx: Context,
    private val tracks: State<List<Track>>,
    private val allStations: State<List<RadioStation>>,
    private val playback: PlaybackConnection,
    private val crtState: CrtState,
    private val prefs: SharedPreferences,
    private val curStation: MutableState<RadioStation?>,
    private val manageStation: MutableState<RadioStation?>,
    private val stationMenu: MutableState<Boolean>,
    private val mode: MutableState<OverlayMode>,
    private val showTracks: MutableState<Boolean>,
    private val suppressTearUntil: MutableFloatState,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items; an out-of-range index makes the list lookup throw.
        val st = items[index]
        // The OTHERS entry is recognised by URL equality rather than by name, and it never gets
        // the play-only tag.
        val isOthers = st.url == OTHERS.url
        // Counts are keyed by station name, so a station missing from the map shows (0).
        val savedCount = savedCounts[st.name] ?: 0
        // Active state compares names only, so a null current station leaves every row inactive.
        val isActive = st.name == curStation.value?.name
        // Example: a non-OTHERS station whose recordable is false shows "  ·  ▶ play-only" even if
        // it has a genre; otherwise genre "Jazz" gives "  ·  Jazz" and a null genre gives an empty
        // suffix.
        val tail = when {
            !isOthers && !st.recordable -> "  ·  ▶ play-only"
            else -> st.genre?.let { "  ·  $it" } ?: ""
        }
        // Both handlers are built anew on each recomposition and receive isOthers along with the
        // station.
        Row(
            Modifier.fillMaxWidth()
                .combinedClickable(
                        onLongClick = ManageStationClick(isOthers, ctx, st, manageStation),
                        onClick = StationMenuClick(isOthers, st, crtState, stationMenu, ctx, playback, tracks,
                            allStations, curStation, mode, prefs, showTracks, suppressTearUntil),
                    )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The whole label stays on one ellipsized line, for example "Radio X  (3)  ·  Jazz";
            // the active station uses the accent colour and the others use onBg.
            Text(
                "${st.name}  ($savedCount)$tail",
                style = crtText(MaterialTheme.typography.bodyLarge,
                    if (isActive) TarvColors.accent else TarvColors.onBg),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/*
 * Lays out one station's management panel: a note that recorded tracks are kept, a rename action,
 * and a find-similar action shown only when the station has a uuid. Each action writes the
 * passed-in MutableState holders and sets manageStation to null in the same click, so the next
 * screen is chosen by whatever reads those holders.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.bradelio.tarv.model.RadioStation

/**
 * Panel for one station; each action only sets shared state holders and clears manageStation so
 * the panel's state closes.
 */
internal class StationActionsContent(
    private val station: RadioStation,
    private val renameStation: MutableState<RadioStation?>,
    private val manageStation: MutableState<RadioStation?>,
    private val similarSeed: MutableState<RadioStation?>,
    private val showDiscover: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Top arrangement and Start alignment stack the note, spacer and buttons from the upper
        // left, in that order.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Recorded tracks are kept — they move to “Others”.",
            style = crtText(MaterialTheme.typography.bodyMedium, TarvColors.dim),
        )
        Spacer(Modifier.height(8.dp))
        // Hands this station to renameStation, then clears manageStation, so only the rename
        // state stays set.
        TextButton(onClick = {
            renameStation.value = station
            manageStation.value = null
        }) { Text("Rename station…") }
        // Stations with a null uuid get no find-similar button. A click sets similarSeed before
        // showDiscover becomes true, so after it manageStation is null and showDiscover is true.
        if (station.uuid != null) {
            TextButton(onClick = {
                similarSeed.value = station
                manageStation.value = null
                showDiscover.value = true
            }) { Text("Find similar stations") }
        }
    } // Column
    }
}

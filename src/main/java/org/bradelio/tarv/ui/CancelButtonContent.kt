package org.bradelio.tarv.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.bradelio.tarv.model.RadioStation

internal class CancelButtonContent(
    private val renameStationMut: MutableState<RadioStation?>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Clears renameStationMut only; StationStore is never called, so the stored name stays.
        TextButton(onClick = { renameStationMut.value = null }) { Text("Cancel") }
    }
}

package org.bradelio.tarv.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.bradelio.tarv.model.RadioStation

internal class CancelButtonContent(
    private val renameStation: MutableState<RadioStation?>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Clears renameStation only; StationStore is never called, so the stored name stays.
        TextButton(onClick = { renameStation.value = null }) { Text("Cancel") }
    }
}

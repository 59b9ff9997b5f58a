package org.bradelio.tarv.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.bradelio.tarv.model.RadioStation

internal class RenameButtonContent(
    private val station: RadioStation,
    private val nmMut: MutableState<String>,
    private val curStationMut: MutableState<RadioStation?>,
    private val renameStationMut: MutableState<RadioStation?>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Save is disabled while blank, so the trimmed name saved is never empty.
        TextButton(onClick = {
            StationStore.rename(station.url, nmMut.value.trim())
            val cur = curStationMut.value
            if (cur?.url == station.url) {
                // Matched by url, so curStationMut gets the same trimmed name when it is the
                // renamed station.
                curStationMut.value = cur?.copy(name = nmMut.value.trim())
            }
            renameStationMut.value = null
        }, enabled = nmMut.value.isNotBlank()) { Text("Save") }
    }
}

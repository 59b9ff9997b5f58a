/*
 * Renders a Save button for renaming one station: a click stores the trimmed name under the
 * station's url, copies that name into curStation when it holds the same url, then clears
 * renameStation.
 */
package org.bradelio.tarv.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.bradelio.tarv.model.RadioStation

internal class RenameButtonContent(
    private val station: RadioStation,
    private val newName: MutableState<String>,
    private val curStation: MutableState<RadioStation?>,
    private val renameStation: MutableState<RadioStation?>,
) : @Composable () -> Unit {
    /**
     * The enabled check runs isNotBlank on the untrimmed text, so input like "  " disables Save,
     * and any name that passes is non-empty after trim.
     */
    @Composable override fun invoke() {
        TextButton(onClick = {
            StationStore.rename(station.url, newName.value.trim())
            val cur = curStation.value
            if (cur?.url == station.url) {
                // Matched by url, so curStation gets the same trimmed name when it is the
                // renamed station.
                curStation.value = cur?.copy(name = newName.value.trim())
            }
            renameStation.value = null
        }, enabled = newName.value.isNotBlank()) { Text("Save") }
    }
}

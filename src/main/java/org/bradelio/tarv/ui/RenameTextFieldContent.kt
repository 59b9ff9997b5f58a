/*
 * Shows a single-line, full-width text field bound to newName; every edit writes the raw,
 * untrimmed text straight back into that state, so its readers see each keystroke.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class RenameTextFieldContent(
    private val newName: MutableState<String>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        OutlinedTextField(
            value = newName.value, onValueChange = { newName.value = it },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
    }
}

/*
 * Shows a file-import button only when no seed station is given. Clicking it launches the passed
 * file picker with a match-all MIME filter. The button is disabled while busy holds true.
 */
package org.bradelio.tarv.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.bradelio.tarv.model.RadioStation

@Composable
internal fun DiscoverDialogImportButton(
    similarSeed: RadioStation?,
    filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    busy: MutableState<Boolean>,
) {
    // With a non-null seed nothing is composed, so the picker cannot be launched from here.
    if (similarSeed == null) {
        TextButton(
            onClick = { filePicker.launch(arrayOf("*/*")) },
            enabled = !busy.value,
        ) {
            // The icon has no content description because the text beside it already labels the
            // button.
            Icon(Icons.Outlined.UploadFile, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Import a file…")
        }
    }
}

/*
 * Offers a text button that restores the default station list and confirms with a short toast.
 */
package org.bradelio.tarv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ResetStationsButton(ctx: Context) {
    // Restore runs first; the toast follows it.
    TextButton(onClick = {
        StationStore.restoreDefaults()
        Toast.makeText(ctx, "Default stations restored", Toast.LENGTH_SHORT).show()
    }) { Text("Reset default stations") }
}

/*
 * Shows the add-all label with the list size, so three stations read "Add all (3)".
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.bradelio.tarv.discover.ImportedStation

@Composable
internal fun RowScope.AddAllLabel(list: List<ImportedStation>) {
    Text("Add all (${list.size})")
}

/*
 * Adds an 8dp gap, then the app version and a two-line credits text, both styled by crtText at
 * bodySmall size.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.VersionInfo(appVersion: String) {
    Spacer(Modifier.height(8.dp))
    // Prefixed with TARV and coloured onBg, while the credits below use the dim colour.
    Text("TARV $appVersion", style = crtText(MaterialTheme.typography.bodySmall, TarvColors.onBg))
    Text(
        "player.example · directory.example\nJetBrains Mono (OFL 1.1) · projectM (LGPL)",
        style = crtText(MaterialTheme.typography.bodySmall, TarvColors.dim),
    )
}

package org.bradelio.tarv.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** The settings dialog's library-sync panel. Placeholder; the sync issue gives it its body. */
@Composable
internal fun LibrarySyncPanel(scope: ColumnScope, syncing: Boolean, collectorToken: String) {
}

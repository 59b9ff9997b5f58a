/*
 * Delegates to LibrarySyncPanel with this column scope, reading the collector token's value during
 * composition.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun ColumnScope.SyncSettingsSection(syncing: Boolean, collectorToken: State<String>) {
    LibrarySyncPanel(this@SyncSettingsSection, syncing, collectorToken.value)
}

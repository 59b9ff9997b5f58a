/*
 * Loads preset names on the IO dispatcher into a shared list state when the picker is showing.
 */
package org.bradelio.tarv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bradelio.tarv.viz.PresetStore

/** Fill the loaded-presets list when the picker opens. */
internal suspend fun presetNamesRefresh(
    showPresetsState: MutableState<Boolean>,
    allNamesState: MutableState<List<String>>,
    ctx: Context,
) {
    // A non-empty list is kept, so reopening the picker reuses it without reloading.
    if (!showPresetsState.value || allNamesState.value.isNotEmpty()) return
    allNamesState.value = withContext(Dispatchers.IO) { PresetStore.allNames(ctx) }
}

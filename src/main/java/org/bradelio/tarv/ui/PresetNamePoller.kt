package org.bradelio.tarv.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.bradelio.tarv.viz.VisualizerView

/**
 * Poll the renderer's current preset so the control bar reflects what's
 * actually on screen, and remember the last preset: each new non-blank name is
 * written to "last_preset_name" as soon as it shows.
 */
internal suspend fun presetNamePoller(
    prefs: SharedPreferences,
    cast: CastController,
    phoneView: VisualizerView,
    presetNameState: MutableState<String>,
) {
    // Starts as null so the first non-blank name is always saved.
    var lastSaved: String? = null
    delay(500)
    while (true) {
        val name = cast.active(phoneView).renderer.currentName
        // Writes only on change, so an unchanged name causes no state update.
        if (name != presetNameState.value) presetNameState.value = name
        // Blank names are never saved, so the stored preset keeps the last real name.
        if (name.isNotBlank() && name != lastSaved) {
            prefs.edit().putString("last_preset_name", name).apply()
            lastSaved = name
        }
        delay(500)
    }
}

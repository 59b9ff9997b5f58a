package org.bradelio.tarv.ui

import android.content.Context

/**
 * Remembers the visualizer's chosen preset across launches; a new VisualizerView starts on it. The
 * key is the one presetNamePoller writes the last shown name under, so both keep one memory.
 */
object VisualStateHolder {
    private const val KEY = "last_preset_name"

    fun setPreset(ctx: Context, name: String) =
        ctx.getSharedPreferences("tarv", Context.MODE_PRIVATE).edit().putString(KEY, name).apply()

    fun preset(ctx: Context): String? =
        ctx.getSharedPreferences("tarv", Context.MODE_PRIVATE).getString(KEY, null)
}

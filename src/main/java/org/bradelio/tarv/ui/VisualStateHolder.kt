package org.bradelio.tarv.ui

import android.content.Context

/** Remembers the visualizer's chosen preset across launches. */
object VisualStateHolder {
    private const val KEY = "viz_preset"

    fun setPreset(ctx: Context, name: String) =
        ctx.getSharedPreferences("tarv", Context.MODE_PRIVATE).edit().putString(KEY, name).apply()

    fun preset(ctx: Context): String? =
        ctx.getSharedPreferences("tarv", Context.MODE_PRIVATE).getString(KEY, null)
}

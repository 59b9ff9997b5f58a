package org.bradelio.tarv.viz

import android.content.Context

/** The visualizer presets shipped with the app, in assets/presets/. */
object PresetStore {
    private const val DIR = "presets"

    fun allNames(ctx: Context): List<String> =
        (runCatching { ctx.assets.list(DIR) }.getOrNull() ?: emptyArray())
            .filter { it.endsWith(".milk") }
            .map { it.removeSuffix(".milk") }
            .sorted()
}

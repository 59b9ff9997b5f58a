package org.bradelio.tarv.viz

import android.graphics.Canvas
import android.graphics.Color

/**
 * Stand-in for the projectM renderer (a native renderer, not rebuilt here). It keeps the preset
 * names and the current one, and fills the view with one plain colour per preset.
 */
class ProjectMRenderer(private val names: List<String>) {
    var currentName: String = names.firstOrNull() ?: ""
        private set

    fun loadPreset(name: String) { currentName = name }

    fun nextPreset() {
        if (names.isEmpty()) return
        currentName = names[(names.indexOf(currentName) + 1) % names.size]
    }

    fun render(canvas: Canvas) {
        val h = (currentName.hashCode() and 0xFFFFFF).toFloat() / 0xFFFFFF * 360f
        canvas.drawColor(Color.HSVToColor(floatArrayOf(h, 0.6f, 0.35f)))
    }
}

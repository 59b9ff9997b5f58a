package org.bradelio.tarv.viz

import android.content.Context
import android.graphics.Canvas
import android.view.View

/**
 * The visualizer surface. [renderer] draws the current preset; [locked] keeps the preset when the
 * track changes (callers check it before [nextPreset]); [onPause] stops drawing until [onResume].
 */
class VisualizerView(context: Context) : View(context) {
    val renderer = ProjectMRenderer(PresetStore.allNames(context))
    var locked = false
    private var paused = false

    fun loadPreset(name: String) { renderer.loadPreset(name); invalidate() }

    fun nextPreset() { renderer.nextPreset(); invalidate() }

    fun onPause() { paused = true }

    fun onResume() { paused = false; invalidate() }

    override fun onDraw(canvas: Canvas) {
        if (!paused) renderer.render(canvas)
    }
}

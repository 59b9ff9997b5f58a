package org.bradelio.tarv.viz

import android.content.Context
import android.graphics.Canvas
import android.view.View
import org.bradelio.tarv.ui.VisualStateHolder

/**
 * The visualizer surface. [renderer] draws the current preset; [locked] keeps the preset when the
 * track changes (callers check it before [nextPreset]); [onPause] stops drawing until [onResume].
 * It starts on the preset remembered by [VisualStateHolder] while that one is still shipped.
 */
class VisualizerView(context: Context) : View(context) {
    private val names = PresetStore.allNames(context)
    val renderer = ProjectMRenderer(names)
    var locked = false
    private var paused = false

    init {
        VisualStateHolder.preset(context)?.takeIf { it in names }?.let(renderer::loadPreset)
    }

    fun loadPreset(name: String) { renderer.loadPreset(name); invalidate() }

    fun nextPreset() { renderer.nextPreset(); invalidate() }

    fun onPause() { paused = true }

    fun onResume() { paused = false; invalidate() }

    override fun onDraw(canvas: Canvas) {
        if (!paused) renderer.render(canvas)
    }
}

package org.bradelio.tarv.ui

import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.bradelio.tarv.viz.VisualizerView

/**
 * Casts the visualizer to an external (presentation) display: [state] is Available while one is
 * attached; [start] shows a second [VisualizerView] there in a [Presentation], which becomes
 * [activeView] until [stop] or the display goes away.
 */
class CastController(private val context: Context) {
    sealed interface State {
        data object Unavailable : State
        data class Available(val display: Display) : State
    }

    val state = mutableStateOf<State>(State.Unavailable)
    var activeView: VisualizerView? by mutableStateOf(null); private set
    private var presentation: Presentation? = null
    private val dm = context.getSystemService(DisplayManager::class.java)
    private val listener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = refresh()
        override fun onDisplayRemoved(displayId: Int) = refresh()
        override fun onDisplayChanged(displayId: Int) = Unit
    }

    init {
        dm.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        refresh()
    }

    private fun refresh() {
        val d = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
        state.value = if (d != null) State.Available(d) else State.Unavailable
        // The cast ends with its display.
        if (presentation?.display?.let { shown -> shown.displayId != d?.displayId } == true) stop()
    }

    /** Show the visualizer on the external display, starting at [preset]. */
    fun start(preset: String?) {
        val s = state.value as? State.Available ?: return
        stop()
        val p = Presentation(context, s.display)
        val v = VisualizerView(p.context)
        preset?.let(v::loadPreset)
        p.setContentView(v)
        p.show()
        presentation = p
        activeView = v
    }

    /** The view that shows what the user picks: the cast one while casting, else the phone's. */
    fun active(phoneView: VisualizerView): VisualizerView = activeView ?: phoneView

    fun sendPreset(name: String) { activeView?.loadPreset(name) }

    fun stop() {
        activeView?.onPause()
        presentation?.dismiss()
        presentation = null
        activeView = null
    }

    fun unregister() = dm.unregisterDisplayListener(listener)
}

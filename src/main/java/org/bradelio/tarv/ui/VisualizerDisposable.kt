/*
 * Cleanup for a DisposableEffect that pauses the view when the effect leaves composition or
 * restarts.
 */
package org.bradelio.tarv.ui

import androidx.compose.runtime.DisposableEffectResult

import org.bradelio.tarv.viz.VisualizerView

class VisualizerDisposable(
    private val view: VisualizerView,
) : DisposableEffectResult {
    override fun dispose() {
        view.onPause()
    }
}

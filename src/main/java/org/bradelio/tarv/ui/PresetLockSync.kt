package org.bradelio.tarv.ui

import androidx.compose.runtime.MutableState
import org.bradelio.tarv.viz.VisualizerView

/** Push the current lock state into the phone view and the active cast view. */
internal suspend fun presetLockSync(
    phoneView: VisualizerView,
    cast: CastController,
    lockedState: MutableState<Boolean>,
) {
    phoneView.locked = lockedState.value
    // With no active cast view, only the phone view gets the lock state.
    cast.activeView?.locked = lockedState.value
}

package org.bradelio.tarv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Play the heart burst for a non-zero trigger. */
internal suspend fun heartBurstEffect(
    scope: CoroutineScope,
    trigger: Int,
    scale: Animatable<Float, AnimationVector1D>,
    alpha: Animatable<Float, AnimationVector1D>,
) {
    // A zero trigger means no burst was requested, so nothing is reset or animated.
    if (trigger == 0) return
    // Snapping both values first restarts the burst from the same start point even if an earlier
    // burst is still running.
    scale.snapTo(0.6f); alpha.snapTo(0.9f)
    // The scale pulse runs in its own sibling coroutine while the alpha fades.
    val pulse = scope.launch { heartBurstPulse(scale) }
    // Fade out, then wait for the pulse to finish.
    alpha.animateTo(0f, tween(600))
    pulse.join()
}

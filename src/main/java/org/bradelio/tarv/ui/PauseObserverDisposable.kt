/*
 * Compose effect cleanup that detaches the given observer from the owner's lifecycle, ending its
 * lifecycle callbacks on disposal.
 */
package org.bradelio.tarv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PauseObserverDisposable(private val owner: LifecycleOwner, private val obs: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(obs)
    }
}

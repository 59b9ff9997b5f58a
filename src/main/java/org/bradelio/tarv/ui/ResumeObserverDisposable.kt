/*
 * Compose effect cleanup that removes the supplied observer from the owner's lifecycle, so
 * disposal stops its event delivery.
 */
package org.bradelio.tarv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ResumeObserverDisposable(private val owner: LifecycleOwner, private val obs: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(obs)
    }
}

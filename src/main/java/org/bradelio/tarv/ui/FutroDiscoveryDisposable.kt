/*
 * Compose effect cleanup that calls FutroDiscovery.stop() when the effect leaves composition.
 */
package org.bradelio.tarv.ui

import androidx.compose.runtime.DisposableEffectResult
import org.bradelio.tarv.sync.FutroDiscovery

class FutroDiscoveryDisposable : DisposableEffectResult {
    override fun dispose() {
        FutroDiscovery.stop()
    }
}

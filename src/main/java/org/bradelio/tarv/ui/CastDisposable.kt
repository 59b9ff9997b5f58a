/*
 * Compose effect cleanup: stops the cast controller first, then unregisters it.
 */
package org.bradelio.tarv.ui

import androidx.compose.runtime.DisposableEffectResult

class CastDisposable(private val cast: CastController) : DisposableEffectResult {
    override fun dispose() {
        cast.stop(); cast.unregister()
    }
}

/*
 * Holds fixed Compose color constants that are shared by name across the UI.
 */
package org.bradelio.tarv.ui

import androidx.compose.ui.graphics.Color

/** Palette dei colori di Tarv. */
object TarvColors {
    /**
     * Each value is a packed ARGB literal, with alpha in the top byte.
     */
    val accent = Color(0xFFFF8A00)
    val orangeGlow = Color(0xFFFFB152)
    val radioCyan = Color(0xFF00C8C8)
    val heart = Color(0xFFFF2D55)
    val bg = Color(0xFF0E1116)
    val sunken = Color(0xFF0A0D12)
    val panel = Color(0xFF161B22)
    val line = Color(0xFF222C38)
    val onBg = Color(0xFFD8DEE9)
    val dim = Color(0xFF8B98A9)
    val ok = Color(0xFF3FB950)
    val prem = Color(0xFFFFC078)
}

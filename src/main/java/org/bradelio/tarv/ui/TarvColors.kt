package org.bradelio.tarv.ui

import androidx.compose.ui.graphics.Color

/** Palette dei colori di Tarv. */
object TarvColors {
    /**
     * Values are ARGB with alpha FF, so every color here is fully opaque.
     */
    val Accent = Color(0xFFFF8A00)
    val OrangeGlow = Color(0xFFFFB152)
    val RadioCyan = Color(0xFF00C8C8)
    val Heart = Color(0xFFFF2D55)
    val Bg = Color(0xFF0E1116)
    val Sunken = Color(0xFF0A0D12)
    val Panel = Color(0xFF161B22)
    val Line = Color(0xFF222C38)
    val OnBg = Color(0xFFD8DEE9)
    val Dim = Color(0xFF8B98A9)
    val Ok = Color(0xFF3FB950)
    val Prem = Color(0xFFFFC078)
}

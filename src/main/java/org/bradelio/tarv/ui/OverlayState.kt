package org.bradelio.tarv.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What the screen is showing: a live station, the library, or nothing. */
enum class OverlayMode { LIVE, LIBRARY, IDLE }

/**
 * The overlay's card: the station, artist and title, and a cover — a URL string for a live track,
 * an [org.bradelio.tarv.art.EmbeddedArt] for a library item, null for none.
 */
data class OverlayInfo(
    val mode: OverlayMode,
    val station: String? = null,
    val artist: String? = null,
    val title: String? = null,
    val cover: Any? = null,
)

/** The overlay's current card, set by the overlay effect and drawn by the main screen. */
object OverlayState {
    private val _info = MutableStateFlow(OverlayInfo(OverlayMode.IDLE))
    val info: StateFlow<OverlayInfo> = _info

    fun set(info: OverlayInfo) { _info.value = info }

    fun current(): OverlayInfo = _info.value
}

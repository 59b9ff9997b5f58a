package org.bradelio.tarv.scrobble

/**
 * One track to scrobble.
 */
data class Listen(
    val artist: String,
    val title: String,
    val listenedAt: Long? = null,
    val station: String? = null,
    val originUrl: String? = null,
    val durationMs: Long? = null,
)

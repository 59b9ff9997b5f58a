/*
 * Immutable track record; station fields may be null, artist and title may not.
 */
package org.bradelio.tarv.playback

data class NowPlaying(
    val stationName: String?,
    val stationUrl: String?,
    val artist: String,
    val title: String,
    val startedAtMs: Long,
)

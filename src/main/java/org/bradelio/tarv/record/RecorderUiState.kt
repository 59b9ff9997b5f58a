/*
 * Snapshot of the recording session that RecorderService replaces or copies on each change;
 * defaults mean idle.
 */
package org.bradelio.tarv.record

data class RecorderUiState(
    val station: String? = null,
    val nowTitle: String? = null,
    val recording: Boolean = false,
    val saved: Int = 0,
    val notice: String? = null,
    val liked: Int = 0,
)

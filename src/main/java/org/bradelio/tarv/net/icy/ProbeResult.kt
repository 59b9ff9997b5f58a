/*
 * Immutable value describing a stream check's outcome; error defaults to null when omitted.
 */
package org.bradelio.tarv.net.icy

data class ProbeResult(
    val reachable: Boolean,
    val code: Int,
    val codec: String,
    val recordable: Boolean,
    val icyName: String?,
    val isHls: Boolean,
    val error: String? = null,
)

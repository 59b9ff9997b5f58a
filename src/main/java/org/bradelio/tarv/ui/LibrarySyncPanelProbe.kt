/*
 * Probes a library host and writes a reachable or unreachable message into probeMsg.
 */
package org.bradelio.tarv.ui

import androidx.compose.runtime.MutableState

internal suspend fun checkLibraryHost(host: String, probeMsg: MutableState<String>) {
    val ok = probeLibraryHost(host)
    probeMsg.value = if (ok) "\u2713 reachable" else "\u2717 no player at $host"
}

package org.bradelio.tarv.sync

/**
 * Deletion tombstone — one journal line: key `k` and deletion time `d`. `local` marks a
 * tombstone written by this device's own delete.
 */
data class Tombstone(val k: String, val d: String, val local: Boolean = false) {
    val dEpoch: Long get() = parseIsoZ(d) ?: 0L
}

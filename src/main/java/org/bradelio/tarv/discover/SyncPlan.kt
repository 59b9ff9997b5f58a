package org.bradelio.tarv.discover

/**
 * Changes needed to reconcile the local station list with the remote one,
 * in both directions.
 */
data class SyncPlan(
    val addLocal: List<String>,
    val removeLocal: List<String>,
    val putRemote: List<String>,
    val deleteRemote: List<String>,
) {
    /**
     * True only when all four lists are empty, so a plan whose only work is on the remote side
     * still counts as non-empty.
     */
    val isEmpty get() = addLocal.isEmpty() && removeLocal.isEmpty() &&
        putRemote.isEmpty() && deleteRemote.isEmpty()
}

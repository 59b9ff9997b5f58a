/*
 * Builds the set of every index entry id and passes it, with queued, to PendingTrash.alive.
 */
package org.bradelio.tarv.ui

import org.bradelio.tarv.sync.PendingTrash
import org.bradelio.tarv.sync.SyncIndex

internal fun aliveEntries(queued: Set<Long>, index: SyncIndex) =
    PendingTrash.alive(queued, index.entries().map { it.id }.toSet())

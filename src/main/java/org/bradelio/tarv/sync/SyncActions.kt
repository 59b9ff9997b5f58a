package org.bradelio.tarv.sync

/** The reconcile result: exactly what the engine must move/delete. */
data class SyncActions(
    val download: List<RemoteFile>,      // on server, missing here
    val upload: List<LocalEntry>,        // here, missing on server
    val trashLocal: List<LocalEntry>,    // local files to move to trash
    val pushTombstones: List<Tombstone>, // tombstones to send to the server
    val covers: List<RemoteFile>,        // album cover files
)

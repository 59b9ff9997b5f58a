package org.bradelio.tarv.sync

/** The server's list of files and tombstones. */
data class SyncManifest(
    val proto: Int,
    val files: List<RemoteFile>,
    val tombstones: List<Tombstone>,
)

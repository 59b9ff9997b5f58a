package org.bradelio.tarv.sync

/**
 * Plans a sync pass from the remote manifest, the local entries and the
 * local tombstone journal.
 */
fun planSync(
    remote: SyncManifest,
    local: List<LocalEntry>,
    journal: List<Tombstone>,
): SyncActions {
    // If the journal has duplicate keys, the last tombstone for each key is used.
    val journalByKey = journal.associateBy { it.k }
    val remoteTombstones = remote.tombstones.associate { it.k to it.dEpoch }

    // Cover keys skip every tombstone check and are passed through as they are.
    val (covers, files) = remote.files.partition { isCoverKey(it.k) }

    // Remote files keyed by their FAT-safe name; the first file for a key wins.
    val remoteFiles = LinkedHashMap<String, RemoteFile>()
    for (file in files) {
        remoteFiles.putIfAbsent(fatSafeKey(file.k), file)
    }

    val localByKey = local.groupByTo(HashMap()) { it.k }

    // Download: remote has something this device lacks, unless the journal
    // has a tombstone that is not older than the remote file.
    val downloads = remoteFiles
        .filter { (key, _) -> key !in localByKey }
        .filter { (key, file) ->
            val ts = journalByKey[key]
            // Ties go to the tombstone: a remote file whose m equals dEpoch is not downloaded.
            ts == null || file.m > ts.dEpoch
        }
        .values
        .toList()

    // Upload: local has something the remote lacks, unless the newest local
    // copy is not newer than its tombstone.
    val uploads = localByKey
        .filterKeys { it !in remoteFiles }
        .mapNotNull { (key, entries) ->
            val newest = entries.maxByOrNull { it.mtime } ?: return@mapNotNull null
            val ts = journalByKey[key]
            when {
                // Only the newest local copy is compared, and an mtime equal to dEpoch counts as
                // deleted.
                ts != null && newest.mtime <= ts.dEpoch -> null
                else -> newest
            }
        }

    // Local delete: the entry is not newer than its tombstone.
    val localDeletes = local.filter { entry ->
        val ts = journalByKey[entry.k]
        ts != null && entry.mtime <= ts.dEpoch
    }

    // Remote delete: a local tombstone the remote has not recorded with an
    // equal or newer deletion time.
    val remoteDeletes = journal
        .filter { it.local }
        .filter { ts ->
            val seen = remoteTombstones[ts.k]
            // An equal remote deletion time means this tombstone is not sent again.
            seen == null || seen < ts.dEpoch
        }

    return SyncActions(downloads, uploads, localDeletes, remoteDeletes, covers)
}

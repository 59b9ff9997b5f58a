/*
 * Keeps deletion tombstones as one JSON object per line in a single file. Every public method is
 * synchronized on the instance, loads the whole file, and on a change rewrites it through a tmp
 * file and rename. merge keeps at most one entry per key, always keeping the later deletion time
 * and never losing the local flag. prune drops entries older than the TTL measured from now.
 */
package org.bradelio.tarv.sync

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Tombstone journal at filesDir/sync-tombstones.jsonl; written as jsonl via tmp file + rename.
 */
class TombstoneJournal(private val file: File) {

    /** Single-entry add — [merge] semantics (never overwrite, max `d`). */
    @Synchronized
    fun add(t: Tombstone) = merge(listOf(t))

    /**
     * Union by `k`; max `d` wins on collision; a local entry survives an older incoming.
     * Never a blind overwrite.
     */
    @Synchronized
    fun merge(incoming: List<Tombstone>) {
        if (incoming.isEmpty()) return
        // If the file holds duplicate keys, associateBy keeps the last line for each.
        val map = load().associateBy { it.k }.toMutableMap()
        var changed = false
        for (t in incoming) {
            val have = map[t.k]
            when {
                have == null -> { map[t.k] = t; changed = true }
                // Example: existing d=100 local=true and incoming d=200 local=false gives stored
                // d=200 local=true.
                t.dEpoch > have.dEpoch -> { map[t.k] = t.copy(local = t.local || have.local); changed = true }
                // An incoming local entry with the same or an older time only sets the flag and
                // keeps the existing d.
                t.local && !have.local -> { map[t.k] = have.copy(local = true); changed = true }
            }
        }
        // The file is left untouched when no entry changed.
        if (changed) save(map.values.toList())
    }

    @Synchronized
    fun all(): List<Tombstone> = load()

    /** Drops tombstones older than [ttlDays]. */
    @Synchronized
    fun prune(nowSec: Long = System.currentTimeMillis() / 1000, ttlDays: Long = TTL_DAYS) {
        // Example: nowSec=20,000,000 with 180 days gives cutoff 20,000,000 − 15,552,000 =
        // 4,448,000. Entries whose d does not parse get dEpoch 0, so they fall below any positive
        // cutoff and are dropped.
        val cutoff = nowSec - ttlDays * 86400
        val all = load()
        val kept = all.filter { it.dEpoch > cutoff }
        if (kept.size != all.size) save(kept)
    }

    private fun load(): List<Tombstone> {
        if (!file.exists()) return emptyList()
        return runCatching {
            // Blank or malformed lines are skipped, and a failure reading the file gives an empty
            // list.
            file.readLines().mapNotNull { l ->
                if (l.isBlank()) return@mapNotNull null
                runCatching { tombstoneFromJson(JSONObject(l)) }.getOrNull()
            }
        }.getOrDefault(emptyList())
    }

    private fun save(entries: List<Tombstone>) {
        runCatching {
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(entries.joinToString("") { tombstoneToJson(it).toString() + "\n" })
            // Any write or rename failure is swallowed, so a failed save goes unreported to
            // callers.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }
    }

    companion object {
        private const val FILE_NAME = "sync-tombstones.jsonl"
        private const val TTL_DAYS = 180L

        fun default(ctx: Context) = TombstoneJournal(File(ctx.filesDir, FILE_NAME))
    }
}

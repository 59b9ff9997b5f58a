/*
 * Converts between epoch seconds and ISO-8601 UTC strings, and reads and writes the sync JSON for
 * the manifest and for tombstones. Malformed input gives null or drops the entry instead of
 * throwing.
 */
package org.bradelio.tarv.sync

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

// ---- date helpers ----------------------
fun parseIsoZ(s: String?): Long? =
    runCatching { Instant.parse((s ?: "").trim()).epochSecond }.getOrNull()
/**
 * Produces an ISO string ending in Z, which `parseIsoZ` reads back to the same second.
 */
fun isoZ(epochSec: Long): String = Instant.ofEpochSecond(epochSec).toString()

// ---- JSON wire format ------------------
fun manifestFromJson(body: String): SyncManifest? = runCatching {
    // Any JSON parse error makes the whole manifest null through `runCatching`.
    val root = JSONObject(body)
    val files = mutableListOf<RemoteFile>()
    val fa = root.optJSONArray("files") ?: JSONArray()
    for (i in 0 until fa.length()) fa.optJSONObject(i)?.let {
        // Entries with an empty key are skipped. A missing size becomes -1 and a missing mtime
        // becomes 0.
        val k = it.optString("k"); if (k.isNotEmpty())
            files += RemoteFile(k, it.optLong("s", -1), it.optLong("m", 0))
    }
    val tombs = mutableListOf<Tombstone>()
    val ta = root.optJSONArray("tombstones") ?: JSONArray()
    for (i in 0 until ta.length()) ta.optJSONObject(i)?.let {
        val k = it.optString("k"); val d = it.optString("d")
        // Tombstones with an empty key or an unparseable date are dropped. Keys go through
        // `fatSafeKey` so they match local keys.
        if (k.isNotEmpty() && parseIsoZ(d) != null) tombs += Tombstone(fatSafeKey(k), d)
    }
    // A missing proto becomes -1, which never equals the engine's expected protocol.
    SyncManifest(root.optInt("proto", -1), files, tombs)
}.getOrNull()

fun tombstoneToJson(t: Tombstone): JSONObject = JSONObject().put("k", t.k).put("d", t.d).put("local", t.local)
/**
 * Does not re-normalise the key. A missing "local" defaults to false.
 */
fun tombstoneFromJson(o: JSONObject): Tombstone? {
    val k = o.optString("k"); val d = o.optString("d")
    return if (k.isNotEmpty() && parseIsoZ(d) != null) Tombstone(k, d, o.optBoolean("local", false)) else null
}

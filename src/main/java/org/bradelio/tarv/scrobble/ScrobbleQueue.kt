package org.bradelio.tarv.scrobble

import android.content.Context
import java.io.File
import org.json.JSONObject

// Durable, ordered submission queue. JSONL in private app storage (one JSON object per line).
// The intake appends; the drain snapshots, pushes everything out, and commits the processed
// set minus the entries it keeps — entries appended while the drain was in flight survive the
// commit (they are in neither set).
class ScrobbleQueue(private val file: File, private val cap: Int = 2000) {

    @Synchronized
    fun add(e: QueueEntry) {
        val all = load() + e
        // Over the cap, the oldest entries are discarded and the newest cap entries are kept.
        save(if (all.size > cap) all.takeLast(cap) else all)
    }

    @Synchronized
    fun snapshot(): List<QueueEntry> = load()

    /** Remove [processed] minus [kept] from the live queue, preserving order and any entries
     *  added after the snapshot. */
    @Synchronized
    fun commit(processed: List<QueueEntry>, kept: List<QueueEntry>) {
        // remove() drops only the first equal entry, so each kept entry cancels exactly one
        // processed duplicate.
        val gone = processed.toMutableList().apply { kept.forEach(::remove) }
        // Entries appended after the snapshot are in neither list and survive; equal data-class
        // values are interchangeable here.
        save(load().toMutableList().apply { gone.forEach(::remove) })
    }

    @Synchronized
    fun size(): Int = load().size

    private fun load(): List<QueueEntry> {
        if (!file.exists()) return emptyList()
        // Unparseable lines are skipped here, so the next save erases them from disk.
        return runCatching {
            file.readLines().mapNotNull { line ->
                if (line.isBlank()) null
                else runCatching { entryFromJson(JSONObject(line)) }.getOrNull()
            }
        }.getOrDefault(emptyList())
    }

    private fun save(entries: List<QueueEntry>) {
        // Write errors are swallowed; the file on disk then stays as it was.
        runCatching {
            // Writing to a temp file and renaming means a reader never sees a half-written queue.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(entries.joinToString("") { entryToJson(it).toString() + "\n" })
            // If the rename fails, the target is deleted and the rename tried again.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }
    }

    companion object {
        private const val FILE_NAME = "scrobble-queue.jsonl"

        fun default(ctx: Context): ScrobbleQueue = ScrobbleQueue(File(ctx.filesDir, FILE_NAME))

        /** Deletes the local queue file. */
        fun wipe(ctx: Context) {
            File(ctx.filesDir, FILE_NAME).delete()
        }
    }
}

/**
 * These tags are stored on disk; renaming one makes existing lines unparseable.
 */
private const val TYPE_LISTEN = "listen"
private const val TYPE_LOVE = "love"

fun entryToJson(e: QueueEntry): JSONObject = when (e) {
    is QueueEntry.Listened -> JSONObject()
        .put("type", TYPE_LISTEN)
        .put("at", e.listen.listenedAt)
        .put("artist", e.listen.artist)
        .put("title", e.listen.title)
        .putOpt("station", e.listen.station)
        .putOpt("origin", e.listen.originUrl)
        .putOpt("dur", e.listen.durationMs)

    is QueueEntry.Loved -> JSONObject()
        .put("type", TYPE_LOVE)
        .put("artist", e.artist)
        .put("title", e.title)
        .putOpt("msid", e.msid)
        .put("score", e.score)
}

/** Parse one queue line; null for incomplete or unknown entries — one bad line must never
 *  wedge the queue. */
fun entryFromJson(o: JSONObject): QueueEntry? {
    val artist = o.optString("artist")
    val title = o.optString("title")
    if (artist.isEmpty() || title.isEmpty()) return null
    return when (o.optString("type")) {
        TYPE_LISTEN -> {
            val at = o.optLong("at", 0L)
            // A listen needs a positive timestamp; without one the line is dropped.
            if (at <= 0L) null
            else QueueEntry.Listened(
                Listen(
                    artist = artist,
                    title = title,
                    listenedAt = at,
                    station = o.optString("station").ifEmpty { null },
                    originUrl = o.optString("origin").ifEmpty { null },
                    durationMs = if (o.has("dur")) o.optLong("dur") else null,
                ),
            )
        }
        TYPE_LOVE -> QueueEntry.Loved(
            artist = artist,
            title = title,
            msid = o.optString("msid").ifEmpty { null },
            score = o.optInt("score", 1),
        )
        else -> null
    }
}

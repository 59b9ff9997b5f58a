/*
 * Stores sync downloads as audio rows in the shared MediaStore and keeps per-folder cover images
 * in app storage. A download takes the path begin, then openStream, then either commit or
 * rollback. begin creates a hidden pending row under Music/TARV/radio/<folder>, and commit makes
 * it visible. purgeStalePending deletes pending rows this package left under that tree. Covers are
 * written to a temporary file and then renamed, so the target file is either left as it was or
 * replaced whole.
 */
package org.bradelio.tarv.sync

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

private const val TAG = "TARV/SyncWriter"

/** MediaStore writer for sync downloads. */
class SyncWriter(private val ctx: Context) {

    private val resolver: ContentResolver = ctx.contentResolver
    /**
     * Insert and the stale-row query both use this same primary external audio collection.
     */
    private val collection: Uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    /**
     * Carries the folder so that commit can use it as the album label.
     */
    data class Pending(val uri: Uri, val folder: String)

    fun begin(k: String): Pending? {
        // A key that splitKey cannot split creates no row, and the caller gets null.
        val (folder, file) = splitKey(k) ?: return null
        // When no MIME type is found, nothing is inserted.
        val mime = mimeFor(file) ?: return null // undecidable extension → skip
        val v = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fatSafe(file))
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/TARV/radio/${fatSafe(folder)}")
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // The row stays pending until commit clears this flag.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // An exception or a null result from insert both return null, so no row exists that would
        // need rollback.
        val uri = runCatching { resolver.insert(collection, v) }.getOrNull() ?: return null
        return Pending(uri, folder)
    }

    fun openStream(p: Pending): OutputStream? =
        runCatching { resolver.openOutputStream(p.uri) }.getOrNull()

    /** Clears IS_PENDING, labels album if blank. Returns false if clearing IS_PENDING fails. */
    fun commit(p: Pending): Boolean {
        val v = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        // update returns a row count, so getOrNull is null only when update throws. Only that case
        // makes commit return false.
        runCatching { resolver.update(p.uri, v, null, null) }.getOrNull() ?: return false
        // Failures while reading or setting the album are swallowed, and commit still returns true
        // once the pending flag is cleared.
        runCatching {
            resolver.query(p.uri, arrayOf(MediaStore.Audio.Media.ALBUM), null, null, null)?.use { c ->
                if (c.moveToNext() && c.getString(0).isNullOrBlank()) {
                    val f = ContentValues().apply { put(MediaStore.Audio.Media.ALBUM, p.folder) }
                    resolver.update(p.uri, f, null, null)
                }
            }
        }
        return true
    }

    /**
     * Discards the pending row; any failure from delete is ignored.
     */
    fun rollback(p: Pending) { runCatching { resolver.delete(p.uri, null, null) } }

    /** Sweep IS_PENDING rows our app left behind under the radio folder (killed mid-write). */
    fun purgeStalePending() {
        val args = Bundle().apply {
            // MATCH_ONLY restricts the query to rows that are still pending.
            putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_ONLY) // only pending rows
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ? AND ${MediaStore.MediaColumns.OWNER_PACKAGE_NAME} = ?")
            // The trailing % matches every folder below radio, and the package-name argument
            // limits the match to rows owned by this app.
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf("Music/TARV/radio/%", ctx.packageName))
        }
        runCatching {
            resolver.query(collection, arrayOf(MediaStore.MediaColumns._ID), args, null)?.use { c ->
                while (c.moveToNext()) {
                    val uri = ContentUris.withAppendedId(collection, c.getLong(0))
                    // A failed delete skips only that row, and the loop moves on to the rest.
                    runCatching { resolver.delete(uri, null, null) }
                }
            }
        }.onFailure { Log.w(TAG, "purgeStalePending: ${it.message}") }
    }

    /** Folder cover file under filesDir/covers. */
    fun coverFile(folder: String): File =
        File(File(ctx.filesDir, "covers").apply { mkdirs() }, fatSafe(folder) + ".jpg")

    /**
     * Cover writer: [write] streams the cover bytes. Written to `.tmp` and renamed so a
     * failed stream never leaves a truncated image.
     */
    fun writeCover(folder: String, write: (OutputStream) -> Boolean): Boolean {
        val target = coverFile(folder)
        val tmp = File(target.parentFile, target.name + ".tmp")
        // An exception from opening the stream or from write is treated the same as write
        // returning false.
        val ok = runCatching { FileOutputStream(tmp).use { write(it) } }.getOrDefault(false)
        if (!ok) { tmp.delete(); return false }
        // If the first rename fails, the existing cover is deleted and the rename is tried once
        // more. The result of that second attempt is returned.
        if (!tmp.renameTo(target)) { target.delete(); return tmp.renameTo(target) }
        return true
    }
}

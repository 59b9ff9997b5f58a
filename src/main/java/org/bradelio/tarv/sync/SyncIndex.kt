/*
 * Lists the audio files that MediaStore's external volume holds under Music/TARV/ and turns each
 * row into a `LocalEntry`. Each entry is keyed as album/file name and carries its id, size,
 * modification time and whether this app owns it.
 */
package org.bradelio.tarv.sync

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

class SyncIndex(private val ctx: Context) {
    private val collection: Uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
    /**
     * `rowToEntry` reads the columns by position, so this order must stay fixed: 0 id, 1 path, 2
     * name, 3 size, 4 mtime, 5 owner.
     */
    private val projection = arrayOf(
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.RELATIVE_PATH,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.SIZE,
        MediaStore.Audio.Media.DATE_MODIFIED,
        MediaStore.Audio.Media.OWNER_PACKAGE_NAME,
    )
    fun entries(): List<LocalEntry> = buildList {
        // The LIKE pattern also matches deeper folders. `keyOf` then drops rows that are not
        // exactly one album folder deep, after stripping a leading radio/ folder.
        ctx.contentResolver.query(collection, projection, "${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ?",
            arrayOf("Music/TARV/%"), null)?.use { c -> while (c.moveToNext()) rowToEntry(c)?.let(::add) }
    }
    /** Single-row lookup by MediaStore id. */
    fun entryFor(id: Long): LocalEntry? = ctx.contentResolver.query(
        collection, projection, "${MediaStore.Audio.Media._ID} = ?", arrayOf(id.toString()), null,
    )?.use { if (it.moveToNext()) rowToEntry(it) else null }
    fun uriFor(id: Long): Uri = ContentUris.withAppendedId(collection, id)
    /**
     * Rows are dropped if they are not .mp3/.m4a or if `keyOf` rejects them. Example: path
     * "Music/TARV/radio/Live:1/" with name "a.mp3" gives "Live:1/a.mp3", then "Live_1/a.mp3".
     */
    private fun rowToEntry(c: Cursor): LocalEntry? {
        val rel = c.getString(1) ?: ""; val nm = c.getString(2) ?: ""
        if (mimeFor(nm) == null) return null   // non-audio in tree: ignore
        var k = keyOf(rel, nm) ?: return null
        k = fatSafeKey(k)
        // A null owner package counts as not owned by this app.
        return LocalEntry(k, c.getLong(0), c.getLong(3), c.getLong(4), c.getString(5) == ctx.packageName)
    }
}

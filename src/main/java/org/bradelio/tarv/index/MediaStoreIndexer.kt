/*
 * Lists the app's library by querying MediaStore's external audio collection for rows under
 * Music/TARV/, newest modified first, and turns each row into a Track with a content URI built
 * from its id.
 */
package org.bradelio.tarv.index

import android.content.ContentResolver
import android.content.ContentUris
import android.provider.MediaStore
import org.bradelio.tarv.model.Track

/** Reads the library: the audio rows that MediaStore keeps under Music/TARV/. */
class MediaStoreIndexer(private val resolver: ContentResolver) {
    fun query(): List<Track> {
        val cols = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
        )
        val base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // The LIKE prefix also matches subfolders such as Music/TARV/radio/; a null cursor gives
        // an empty list.
        return resolver.query(
            base, cols, "${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ?", arrayOf("Music/TARV/%"),
            "${MediaStore.Audio.Media.DATE_MODIFIED} DESC",
        )?.use { c ->
            buildList {
                while (c.moveToNext()) {
                    // The column indices follow cols, and null texts become empty strings.
                    val id = c.getLong(0)
                    add(Track(id, ContentUris.withAppendedId(base, id), c.getString(1) ?: "",
                        c.getString(2) ?: "", c.getString(3) ?: "", c.getLong(4)))
                }
            }
        } ?: emptyList()
    }
}

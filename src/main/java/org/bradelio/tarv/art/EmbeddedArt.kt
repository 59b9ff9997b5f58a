package org.bradelio.tarv.art

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri

/** The cover of a library item: the picture embedded in the file at [uri]. */
data class EmbeddedArt(val uri: Uri) {

    /**
     * The embedded picture's bytes, read as [TarvBitmapLoader] reads them; null when the file has
     * none or cannot be read. Blocking: call off the main thread.
     */
    fun bytes(ctx: Context): ByteArray? = MediaMetadataRetriever().run {
        try {
            setDataSource(ctx, uri)
            embeddedPicture
        } catch (e: Exception) {
            null
        } finally {
            runCatching { release() }
        }
    }

    /** The embedded picture decoded, or null when there is none or it does not decode. Blocking. */
    fun bitmap(ctx: Context): Bitmap? = bytes(ctx)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
}

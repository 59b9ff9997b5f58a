package org.bradelio.tarv.art

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.util.BitmapLoader
import androidx.media3.datasource.DataSourceBitmapLoader
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Bitmap loader for the media notification artwork.
 *
 * Content URIs get their embedded picture desaturated to grayscale; when none can be read or
 * decoded, the mono brand cover is used instead. All other URIs, as well as raw data and MIME
 * type checks, are handled by [DataSourceBitmapLoader].
 */
class TarvBitmapLoader(private val context: Context) : BitmapLoader {

    /**
     * Handles every non-content URI, raw bytes and MIME checks.
     */
    private val delegate = DataSourceBitmapLoader(context)
    /**
     * A single thread, so content URIs are read one at a time, in submission order.
     */
    private val executor: ListeningExecutorService =
        MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor())

    override fun supportsMimeType(mimeType: String): Boolean = delegate.supportsMimeType(mimeType)

    override fun decodeBitmap(data: ByteArray): ListenableFuture<Bitmap> = delegate.decodeBitmap(data)

    override fun loadBitmap(uri: Uri): ListenableFuture<Bitmap> {
        // A null scheme also goes to the delegate.
        if (uri.scheme != "content") return delegate.loadBitmap(uri)
        // Never fails over a bad stream: any read failure ends in the mono cover.
        return executor.submit(Callable {
            // Read the embedded picture; the retriever is always released afterwards.
            val embedded = MediaMetadataRetriever().run {
                try {
                    setDataSource(context, uri)
                    embeddedPicture
                } catch (e: Exception) {
                    null  // unreadable stream -> mono fallback below
                } finally {
                    // A failing release() is swallowed so it cannot replace the picture already
                    // read.
                    runCatching { release() }
                }
            }
            // decodeByteArray returns null for undecodable bytes, which also falls through to the
            // mono cover.
            embedded?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.grayscale()
                ?: BrandCover.bitmapMono(context)  // shared cached bitmap - must NOT be recycled
        })
    }

    private fun Bitmap.grayscale(): Bitmap {
        // Always a fresh ARGB_8888 copy of the same size, whatever the source config.
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(this, 0f, 0f, Paint().apply {
            // Saturation 0 maps each pixel to its luminance and keeps alpha.
            colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
        })
        return out
    }
}

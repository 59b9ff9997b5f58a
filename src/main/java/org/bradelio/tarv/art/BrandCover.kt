package org.bradelio.tarv.art

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import java.io.ByteArrayOutputStream
import org.bradelio.tarv.R

/**
 * The tarv default cover: the tarv mark drawn centered on the dark (#0E1116) canvas, with NO
 * rounding, overlaid with scanlines. The notification artwork (TarvBitmapLoader) uses the mono
 * variant, where the mark is tinted a single light tone.
 */
object BrandCover {
    /**
     * Canvas edge length; the mark inset and scanline count are derived from it.
     */
    private const val SIZE = 512
    /**
     * The negative literal carries full alpha: 0x1000000 - 0xF1EEEA = 0x0E1116, giving opaque
     * 0xFF0E1116.
     */
    private const val INK = -0xF1EEEA   // #0E1116 background canvas
    private const val MONO = -0x272117  // #D8DEE9 tint of the mark in the mono variant

    @Volatile private var cachedBitmap: Bitmap? = null
    @Volatile private var cachedBytes: ByteArray? = null
    @Volatile private var cachedMono: Bitmap? = null

    /**
     * Double-checked: the volatile read skips the lock once set; the second read under the lock
     * stops two threads rendering twice.
     */
    fun bitmap(context: Context): Bitmap =
        cachedBitmap ?: synchronized(this) { cachedBitmap ?: render(context, false).also { cachedBitmap = it } }

    fun bitmapMono(context: Context): Bitmap =
        cachedMono ?: synchronized(this) { cachedMono ?: render(context, true).also { cachedMono = it } }

    /** PNG bytes of the full-colour cover. */
    fun bytes(context: Context): ByteArray =
        cachedBytes ?: synchronized(this) {
            // bitmap() locks this again from inside this lock; JVM monitors are reentrant, so this
            // cannot deadlock.
            cachedBytes ?: ByteArrayOutputStream().use { out ->
                bitmap(context).compress(Bitmap.CompressFormat.PNG, 100, out)
                out.toByteArray()
            }.also { cachedBytes = it }
        }

    private fun render(context: Context, mono: Boolean): Bitmap {
        val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(INK)

        // The mark, centered in a 350px square on the canvas.
        val mark = ResourcesCompat.getDrawable(context.resources, R.drawable.tarv_mark, null)?.mutate()
        // If the drawable is missing, the cover is just the background plus scanlines.
        if (mono) mark?.setTint(MONO)
        // (512 - 350) / 2 = 81.
        val inset = 81
        mark?.setBounds(inset, inset, SIZE - inset, SIZE - inset)
        mark?.draw(canvas)

        // Scanlines: a 1.5px dark line every 4px
        val line = Paint().apply { color = Color.argb(56, 0, 0, 0) } // 22% black
        // Lines start at y = 0, 4, ..., 508: 128 lines.
        var y = 0f
        while (y < SIZE) { canvas.drawRect(0f, y, SIZE.toFloat(), y + 1.5f, line); y += 4f }

        return bmp
    }
}

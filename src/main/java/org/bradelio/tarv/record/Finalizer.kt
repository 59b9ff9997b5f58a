package org.bradelio.tarv.record

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

private const val TAG = "TARV/Finalizer"

/**
 * Writes a finished track into MediaStore: `Music/TARV/radio/<safeName(station)>/` with the file
 * name `safeName("Artist - Title")` plus `.mp3` (audio/mpeg, the stream's bytes as they came) or
 * `.m4a` (audio/mp4: an AAC stream's ADTS frames put into an MP4 file), artist, title, album (the
 * station) and duration. The row stays IS_PENDING while its file is written; a failed write
 * removes it.
 */
class Finalizer(private val context: Context) {

    /** Saves [audio] (the take's bytes, in the stream's format [mime]); the new row, or null. */
    fun save(audio: File, station: String, artist: String, title: String, mime: String): Uri? {
        val aac = mime == "audio/mp4"
        val src = if (aac) (remuxAdts(audio) ?: return null) else audio
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, safeName("$artist - $title") + if (aac) ".m4a" else ".mp3")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/TARV/radio/${safeName(station)}/")
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
            put(MediaStore.Audio.Media.ARTIST, artist)
            put(MediaStore.Audio.Media.TITLE, title)
            put(MediaStore.Audio.Media.ALBUM, station)
            durationMs(audio, aac)?.let { put(MediaStore.Audio.Media.DURATION, it) }
        }
        val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val uri = runCatching { resolver.insert(collection, values) }
            .onFailure { Log.w(TAG, "insert failed: $it") }.getOrNull() ?: return null
        try {
            resolver.openOutputStream(uri, "w")!!.use { out -> src.inputStream().use { it.copyTo(out) } }
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            check(resolver.update(uri, done, null, null) > 0)
            return uri
        } catch (e: Exception) {
            Log.w(TAG, "save failed: ${e.message}")
            runCatching { resolver.delete(uri, null, null) }
            return null
        } finally {
            if (src !== audio) src.delete()
        }
    }

    /** Duration from the frame headers: MP3 by the first frame's bit rate, AAC by counting frames. */
    private fun durationMs(f: File, aac: Boolean): Long? {
        if (aac) return adtsFrames(f.readBytes()).let { fr -> fr.firstOrNull()?.let { fr.size * 1024_000L / it.rate } }
        val b = f.inputStream().use { it.readNBytes(8192) }
        for (i in 0 until b.size - 3) {
            val h = ((b[i].toInt() and 0xFF) shl 24) or ((b[i + 1].toInt() and 0xFF) shl 16) or
                ((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)
            if (h ushr 21 != 0x7FF) continue
            val version = (h ushr 19) and 3  // 3 = MPEG-1
            val layer = (h ushr 17) and 3    // 1 = Layer III
            val idx = (h ushr 12) and 0xF
            if (version == 1 || layer != 1 || idx == 0 || idx == 15 || ((h ushr 10) and 3) == 3) continue
            val kbps = (if (version == 3) MP3_V1 else MP3_V2)[idx]
            return f.length() * 8 / kbps
        }
        return null
    }

    private class Adts(val offset: Int, val header: Int, val size: Int, val rate: Int, val profile: Int, val rateIdx: Int, val channels: Int)

    /** The ADTS frames of [b], from the first header that a second one follows. */
    private fun adtsFrames(b: ByteArray): List<Adts> {
        fun at(i: Int): Adts? {
            if (i + 7 > b.size || (b[i].toInt() and 0xFF) != 0xFF || (b[i + 1].toInt() and 0xF6) != 0xF0) return null
            val profile = (b[i + 2].toInt() ushr 6) and 3
            val rateIdx = (b[i + 2].toInt() ushr 2) and 0xF
            val ch = ((b[i + 2].toInt() and 1) shl 2) or ((b[i + 3].toInt() ushr 6) and 3)
            val len = ((b[i + 3].toInt() and 3) shl 11) or ((b[i + 4].toInt() and 0xFF) shl 3) or ((b[i + 5].toInt() and 0xFF) ushr 5)
            val header = if ((b[i + 1].toInt() and 1) == 0) 9 else 7
            if (rateIdx >= AAC_RATES.size || len <= header || i + len > b.size) return null
            return Adts(i, header, len, AAC_RATES[rateIdx], profile, rateIdx, ch)
        }
        var i = (0 until b.size).firstOrNull { at(it)?.let { f -> at(it + f.size) } != null } ?: return emptyList()
        return buildList { while (true) { val f = at(i) ?: break; add(f); i += f.size } }
    }

    /** An MP4 (M4A) file holding the AAC frames of [adts], or null when it has none. */
    private fun remuxAdts(adts: File): File? {
        val b = adts.readBytes()
        val frames = adtsFrames(b)
        val first = frames.firstOrNull() ?: return null
        val out = File.createTempFile("take", ".m4a", adts.parentFile)
        return runCatching {
            val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, first.rate, first.channels)
            val asc = ((first.profile + 1) shl 11) or (first.rateIdx shl 7) or (first.channels shl 3)
            fmt.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf((asc ushr 8).toByte(), asc.toByte())))
            val mux = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val track = mux.addTrack(fmt)
            mux.start()
            val info = MediaCodec.BufferInfo()
            frames.forEachIndexed { n, f ->
                info.set(0, f.size - f.header, n * 1024_000_000L / f.rate, MediaCodec.BUFFER_FLAG_KEY_FRAME)
                mux.writeSampleData(track, ByteBuffer.wrap(b, f.offset + f.header, f.size - f.header).slice(), info)
            }
            mux.stop()
            mux.release()
            out
        }.onFailure { Log.w(TAG, "remux failed: ${it.message}"); out.delete() }.getOrNull()
    }

    private companion object {
        /** Layer III bit rates in kbit/s by index: MPEG-1, and MPEG-2/2.5. */
        val MP3_V1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        val MP3_V2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
        val AAC_RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
    }
}

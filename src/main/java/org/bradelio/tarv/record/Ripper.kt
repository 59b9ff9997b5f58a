package org.bradelio.tarv.record

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.net.Http
import org.bradelio.tarv.net.icy.IcyEvent
import org.bradelio.tarv.net.icy.IcyStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext

private const val TAG = "TARV/Ripper"

/**
 * Records a station's stream and saves liked tracks.
 *
 * [run] reads the station URL with `Icy-MetaData: 1` through [IcyStream] and keeps the audio of
 * the current title in a part file. A title change ends the take: a liked take that was recorded
 * from its start (not the first title after connecting) and is a track (not an ad, not the
 * station's own id) goes to [finalizer], and [onSaved] reports its row. A liked title that cannot
 * be saved whole (liked mid-way into the first take, or cut short by a stop or a dropped stream)
 * is written to the station's wanted-marker file, `wanted-<safeName(station)>.txt` in filesDir;
 * when that title comes back on air it counts as liked from its start, and once saved it leaves
 * the file. A stream without `icy-metaint` cannot be split into tracks: [onNoMeta] gets the
 * station's name and the ripper ends.
 */
class Ripper(
    private val context: Context,
    private val station: RadioStation,
    private val scope: CoroutineScope,
    private val finalizer: Finalizer,
) {
    /** A new raw stream title (also ads and the station's id), as the stream sent it. */
    var onTitle: (String?) -> Unit = {}
    var onSaved: (android.net.Uri) -> Unit = {}
    var onNoMeta: (String) -> Unit = {}

    @Volatile
    var currentTitle: String? = null
        private set

    /** The audio kept under one title. */
    private class Take(val title: String, val file: File, val whole: Boolean, val track: Boolean) {
        val out = BufferedOutputStream(file.outputStream())
        var liked = false
    }

    private val lock = Any()
    private var take: Take? = null
    @Volatile private var stopped = false
    @Volatile private var conn: HttpURLConnection? = null
    private val saving = AtomicInteger()
    private val partDir = File(context.cacheDir, "rip").apply { mkdirs() }
    private val marker = File(context.filesDir, "wanted-${safeName(station.name)}.txt")

    /** Records until [requestStop] or cancellation; reconnects after a dropped stream. */
    suspend fun run() {
        var backoff = 2_000L
        while (!stopped && coroutineContext.isActive) {
            var c: HttpURLConnection? = null
            try {
                c = (URL(station.url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000
                    readTimeout = 20_000
                    setRequestProperty("Icy-MetaData", "1")
                    setRequestProperty("User-Agent", Http.userAgent)
                }
                conn = c
                if (stopped) return
                val code = c.responseCode
                if (code !in 200..299) throw IOException("HTTP $code")
                val metaint = c.getHeaderField("icy-metaint")?.trim()?.toIntOrNull() ?: 0
                if (metaint <= 0) {
                    onNoMeta(station.name)
                    return
                }
                val mime = mimeOf(c.contentType)
                val icy = IcyStream(c.inputStream.buffered(16 * 1024), metaint)
                var first = true
                while (!stopped) {
                    when (val e = icy.next()) {
                        is IcyEvent.Audio -> synchronized(lock) { take?.out?.write(e.buf, 0, e.n) }
                        is IcyEvent.Title -> {
                            backoff = 2_000L
                            // A block without a title (or an empty one) changes nothing.
                            val t = e.title ?: continue
                            if (t == currentTitle && !first) continue
                            begin(t, whole = !first, mime)
                            first = false
                        }
                    }
                }
            } catch (e: Exception) {
                // Nothing in the block suspends, so this is a stream or URL fault, never a cancellation.
                if (!stopped) Log.w(TAG, "${station.name}: $e")
            } finally {
                runCatching { c?.disconnect() }
                conn = null
                // The take in progress is cut short.
                synchronized(lock) { drop(take); take = null }
            }
            if (stopped) break
            delay(backoff)
            backoff = (backoff * 2).coerceAtMost(30_000L)
        }
    }

    /** Ends the current take and starts one for [title]. */
    private fun begin(title: String, whole: Boolean, mime: String) {
        val track = isTrack(title) && !looksLikeStationId(title, station.name)
        val ended: Take?
        synchronized(lock) {
            ended = take
            take = Take(title, File.createTempFile("take", ".part", partDir), whole, track).apply {
                liked = whole && track && isWanted(title)
            }
        }
        currentTitle = title
        onTitle(title)
        if (ended == null) return
        ended.out.close()
        if (!ended.liked || !ended.whole) { drop(ended); return }
        val (artist, name) = parseArtistTitle(ended.title) ?: return drop(ended)
        saving.incrementAndGet()
        scope.launch {
            try {
                val uri = finalizer.save(ended.file, station.name, artist, name, mime)
                if (uri != null) {
                    unwant(ended.title)
                    onSaved(uri)
                } else want(ended.title)
            } finally {
                ended.file.delete()
                saving.decrementAndGet()
            }
        }
    }

    /** Discards a take that will not be saved; a liked one is left wanted. */
    private fun drop(t: Take?) {
        t ?: return
        runCatching { t.out.close() }
        t.file.delete()
        if (t.liked) want(t.title)
    }

    /** Stops [run]: the take in progress is dropped now, and the connection closed so a blocked read returns. */
    fun requestStop() {
        stopped = true
        synchronized(lock) { drop(take); take = null }
        conn?.let { c -> Thread { runCatching { c.disconnect() } }.start() }
    }

    /** True while a liked take is being recorded or saved. */
    fun savingWanted(): Boolean = saving.get() > 0 || synchronized(lock) { take?.liked == true }

    /**
     * Likes [title]: saved at its end when the current take is that track from its start,
     * otherwise written to the wanted-marker for the next time it plays. Ads and station ids are
     * not liked.
     */
    fun like(title: String?) {
        if (title == null || !isTrack(title) || looksLikeStationId(title, station.name)) return
        synchronized(lock) {
            val t = take
            if (t != null && t.title == title && t.whole) t.liked = true else want(title)
        }
    }

    // ── Wanted-marker: one title a line ──────────────────────────────────

    private fun wanted(): List<String> =
        synchronized(marker) { if (marker.exists()) marker.readLines().filter { it.isNotBlank() } else emptyList() }

    private fun isWanted(title: String): Boolean = wanted().any { normTitle(it) == normTitle(title) }

    private fun want(title: String) = synchronized(marker) {
        if (!isWanted(title)) runCatching { marker.appendText(title.replace('\n', ' ') + "\n") }
    }

    private fun unwant(title: String) = synchronized(marker) {
        val rest = wanted().filter { normTitle(it) != normTitle(title) }
        runCatching { if (rest.isEmpty()) marker.delete() else marker.writeText(rest.joinToString("\n", postfix = "\n")) }
    }

    /** The saved file's type: the stream's Content-Type, else the station's codec. */
    private fun mimeOf(contentType: String?): String {
        val ct = contentType?.substringBefore(';')?.trim()?.lowercase() ?: ""
        val aac = when {
            ct.contains("aac") || ct == "audio/mp4" -> true
            ct == "audio/mpeg" || ct == "audio/mp3" -> false
            else -> station.codec.contains("aac", ignoreCase = true)
        }
        return if (aac) "audio/mp4" else "audio/mpeg"
    }
}

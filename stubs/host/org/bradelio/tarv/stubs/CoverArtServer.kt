package org.bradelio.tarv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the iTunes Search API that [org.bradelio.tarv.record.CoverArt] calls, on 127.0.0.1
 * (port 0). `GET /search?term=..&entity=song&limit=N` searches the songs added with [addSong]: a
 * song matches when every word of the term occurs in its artist or title (case ignored). The answer
 * is `{"resultCount":n,"results":[{"artistName","trackName","artworkUrl100"}]}`, the artwork URL
 * pointing back here at `/art/<id>/100x100bb.png`; any `/art/<id>/<W>x<H>bb.png` is served as a PNG
 * of that size filled with the song's [colorOf]. [artDelayMs] holds artwork answers back, for
 * lookups that land late. Point the app at [base] through the system property `tarv.coverart.base`.
 */
class CoverArtServer : Closeable {
    private class Song(val artist: String, val title: String, val color: Int)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val songs = CopyOnWriteArrayList<Song>()

    /** Delay before each artwork answer, in ms. */
    @Volatile var artDelayMs = 0L
    /** The search terms received so far, in order. */
    val searched = CopyOnWriteArrayList<String>()
    /** Artwork answers sent so far. */
    val artServed = AtomicInteger()

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/search") { ex -> guard(ex) { search(ex) } }
        server.createContext("/art/") { ex -> guard(ex) { art(ex) } }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r ->
            Thread(r, "cover-art-stand-in").apply { isDaemon = true }
        }
        server.start()
    }

    /** Adds a song with cover art; returns the RGB colour its artwork is filled with. */
    fun addSong(artist: String, title: String): Int {
        val color = ("$artist\u0000$title".hashCode() and 0xFFFFFF) or 0x404040
        songs += Song(artist, title, color)
        return color
    }

    /** The artwork colour of a song added with [addSong], or null. */
    fun colorOf(artist: String, title: String): Int? =
        songs.firstOrNull { it.artist == artist && it.title == title }?.color

    override fun close() = server.stop(0)

    private fun search(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        searched += q["term"] ?: ""
        val words = (q["term"] ?: "").lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val found = if (words.isEmpty() || (q["entity"] ?: "song") != "song") emptyList()
        else songs.withIndex().filter { (_, s) ->
            val text = "${s.artist} ${s.title}".lowercase()
            words.all { it in text }
        }.take(limit)
        val results = JSONArray()
        found.forEach { (i, s) ->
            results.put(JSONObject().put("artistName", s.artist).put("trackName", s.title)
                .put("artworkUrl100", "$base/art/$i/100x100bb.png"))
        }
        reply(ex, 200, "application/json", JSONObject().put("resultCount", found.size).put("results", results)
            .toString().toByteArray())
    }

    private fun art(ex: HttpExchange) {
        val m = Regex("/art/(\\d+)/(\\d+)x(\\d+)bb\\.png").matchEntire(ex.requestURI.path)
        val song = m?.groupValues?.get(1)?.toIntOrNull()?.let { songs.getOrNull(it) }
        val w = m?.groupValues?.get(2)?.toIntOrNull() ?: 0
        val h = m?.groupValues?.get(3)?.toIntOrNull() ?: 0
        if (song == null || w !in 1..3000 || h !in 1..3000) return reply(ex, 404, "text/plain", "no such art".toByteArray())
        if (artDelayMs > 0) Thread.sleep(artDelayMs)
        reply(ex, 200, "image/png", png(w, h, song.color))
        artServed.incrementAndGet()
    }

    /** A plain RGB PNG of one colour: signature, IHDR, one zlib IDAT of unfiltered rows, IEND. */
    private fun png(w: Int, h: Int, rgb: Int): ByteArray {
        val row = ByteArray(1 + 3 * w)
        for (x in 0 until w) {
            row[1 + 3 * x] = (rgb shr 16).toByte(); row[2 + 3 * x] = (rgb shr 8).toByte(); row[3 + 3 * x] = rgb.toByte()
        }
        val pixels = ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { z -> repeat(h) { z.write(row) } } }
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            d.writeInt(data.size)
            val td = type.toByteArray() + data
            d.write(td)
            d.writeInt(CRC32().apply { update(td) }.value.toInt())
        }
        chunk("IHDR", ByteArrayOutputStream().also { b ->
            DataOutputStream(b).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) }
        }.toByteArray())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun guard(ex: HttpExchange, block: () -> Unit) {
        runCatching(block).onFailure { runCatching { reply(ex, 500, "text/plain", "$it".toByteArray()) } }
    }

    private fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}

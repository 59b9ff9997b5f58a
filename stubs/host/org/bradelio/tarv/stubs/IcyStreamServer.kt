package org.bradelio.tarv.stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for an internet radio station's SHOUTcast/Icecast (ICY) MP3 stream.
 *
 * An HTTP server on 127.0.0.1 (port 0, a thread per client) that answers `GET /` with
 * `Content-Type: audio/mpeg`, `icy-name` and endless MPEG-1 Layer III frames (48 kHz, 128 kbit/s,
 * header 0xFFFB9464, 384 bytes each) paced at the real bit rate. When [icy] is on and the client
 * asks with `Icy-MetaData: 1`, it also sends `icy-metaint: 8192` and a
 * `StreamTitle='Artist - Title';` block (length/16 byte, NUL padded) after every 8192 audio bytes.
 * The title follows the wall clock: it moves through [titles] every [trackMs] ms from the moment
 * the first client connected to the stream, and wraps. Any other path gets a 404.
 *
 * What each client was sent is kept as [Segment]s: the audio bytes that followed a metadata block
 * announcing a title, up to the block that announced the next one.
 */
class IcyStreamServer(
    private val titles: List<String>,
    private val trackMs: Long,
    private val icy: Boolean = true,
    private val name: String = "TARV Test Radio",
) : Closeable {

    /** The audio bytes one client got under one title (one occurrence of it). */
    class Segment(val title: String?, val client: Int) {
        internal val out = ByteArrayOutputStream()
        /** A copy of the bytes sent so far. */
        val bytes: ByteArray get() = synchronized(out) { out.toByteArray() }
    }

    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    @Volatile private var started = 0L
    private val clients = CopyOnWriteArrayList<Socket>()
    private val segs = CopyOnWriteArrayList<Segment>()
    @Volatile private var closed = false

    /** The stream's address, `http://127.0.0.1:PORT/`. */
    val url: String = "http://127.0.0.1:${server.localPort}/"

    /** How many clients have connected to the stream path so far. */
    @Volatile var connections = 0
        private set

    init {
        Thread({
            while (!closed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                clients += s
                Thread({ runCatching { serve(s) }; runCatching { s.close() }; clients -= s }, "icy-client").apply { isDaemon = true }.start()
            }
        }, "icy-accept").apply { isDaemon = true }.start()
    }

    /** The title on air now, by the wall clock. */
    fun titleNow(): String? {
        if (titles.isEmpty()) return null
        val t0 = started.takeIf { it > 0 } ?: return titles[0]
        return titles[(((System.currentTimeMillis() - t0) / trackMs) % titles.size).toInt()]
    }

    /** Every segment sent so far, in order, for all clients. */
    fun segments(): List<Segment> = segs.toList()

    /** The bytes of each complete segment sent under [title] (one entry per client and occurrence). */
    fun sentUnder(title: String): List<ByteArray> {
        val all = segs.toList()
        // A segment is complete once a later one of the same client exists.
        return all.filterIndexed { i, s -> s.title == title && all.drop(i + 1).any { it.client == s.client } }.map { it.bytes }
    }

    private fun serve(s: Socket) {
        val inp = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val request = inp.readLine() ?: return
        val headers = generateSequence { inp.readLine()?.takeIf { it.isNotEmpty() } }
            .map { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }.toMap()
        val parts = request.split(' ')
        val out = s.getOutputStream()
        val path = parts.getOrNull(1)?.substringBefore('?') ?: ""
        if (path != "/" && path != "/stream") {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 9\r\n\r\nnot found".toByteArray())
            out.flush()
            return
        }
        val meta = icy && headers["icy-metadata"] == "1"
        val head = StringBuilder("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: $name\r\nicy-br: 128\r\n")
        if (meta) head.append("icy-metaint: $METAINT\r\n")
        head.append("Cache-Control: no-cache\r\nConnection: close\r\n\r\n")
        out.write(head.toString().toByteArray(Charsets.ISO_8859_1))
        out.flush()
        if (parts[0] == "HEAD") return
        val client = synchronized(this) { if (started == 0L) started = System.currentTimeMillis(); connections++ }
        stream(out, meta, client)
    }

    /** Sends frames at 16 000 bytes/s, with a metadata block after every [METAINT] audio bytes. */
    private fun stream(out: OutputStream, meta: Boolean, client: Int) {
        val t0 = System.currentTimeMillis()
        var sent = 0L
        var sinceMeta = 0
        var frameNo = 0
        val frame = ByteArray(FRAME)
        var pos = FRAME
        var seg = Segment(if (meta) null else titleNow(), client).also { segs += it }
        val chunk = ByteArray(1024)
        while (!closed) {
            val room = if (meta) minOf(chunk.size, METAINT - sinceMeta) else chunk.size
            for (i in 0 until room) {
                if (pos == FRAME) { fill(frame, frameNo++); pos = 0 }
                chunk[i] = frame[pos++]
            }
            out.write(chunk, 0, room)
            synchronized(seg.out) { seg.out.write(chunk, 0, room) }
            sent += room
            sinceMeta += room
            if (meta && sinceMeta == METAINT) {
                sinceMeta = 0
                val t = titleNow()
                if (t != seg.title) seg = Segment(t, client).also { segs += it }
                out.write(block(t))
            }
            out.flush()
            // Real time: 16 000 bytes per second, after a one-second burst.
            val ahead = (sent - BYTES_PER_S) * 1000 / BYTES_PER_S - (System.currentTimeMillis() - t0)
            if (ahead > 0) Thread.sleep(ahead)
        }
    }

    private fun fill(f: ByteArray, n: Int) {
        f[0] = 0xFF.toByte(); f[1] = 0xFB.toByte(); f[2] = 0x94.toByte(); f[3] = 0x64.toByte()
        // A payload that differs frame by frame, so misplaced bytes show in a comparison.
        for (i in 4 until FRAME) f[i] = ((n * 7 + i) and 0x7F).toByte()
    }

    private fun block(title: String?): ByteArray {
        if (title == null) return byteArrayOf(0)
        val text = "StreamTitle='$title';".toByteArray(Charsets.UTF_8)
        val units = (text.size + 15) / 16
        val b = ByteArray(1 + units * 16)
        b[0] = units.toByte()
        text.copyInto(b, 1)
        return b
    }

    override fun close() {
        closed = true
        runCatching { server.close() }
        clients.forEach { runCatching { it.close() } }
    }

    companion object {
        const val METAINT = 8192
        const val FRAME = 384
        const val BYTES_PER_S = 16_000L
    }
}

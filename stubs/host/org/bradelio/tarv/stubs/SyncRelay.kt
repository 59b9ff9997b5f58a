package org.bradelio.tarv.stubs

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Stand-in for the library sync WebSocket relay that sync/RelayWsTransport talks to, with the PC
 * end (the responder) built in over the same store as [SyncServer]. A raw WebSocket server on
 * 127.0.0.1, port 0: the upgrade needs "Authorization: Bearer <token>" that [accepts] (else HTTP
 * 401), then sends {"ev":"paired"} and answers one command at a time:
 *  - {"op":"manifest"}: {"ok":true} plus the manifest's proto, files and tombstones;
 *  - {"op":"get","k"}: {"ok":true,"s":size}, binary frames of the bytes, {"ev":"eof"};
 *    {"ok":false,"err":"not_found"} when absent;
 *  - {"op":"put","k","s","m"}: {"ok":true} or {"ok":false,"err":"exists"|"tombstoned"}; then
 *    binary frames until {"ev":"eof"}, answered {"ok":true} once stored (or with the refusal);
 *  - {"op":"tombstone","k","d"}: {"ok":true|false};
 *  - {"op":"bye"} or a close frame ends the session.
 */
class SyncRelay(
    private val store: SyncServer,
    private val accepts: (String) -> Boolean = { it.isNotBlank() },
) : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val sockets = CopyOnWriteArrayList<Socket>()

    /** The URL for the collector's relay_url, ws://127.0.0.1:<port>/relay/sync. */
    val url: String get() = "ws://127.0.0.1:${server.localPort}/relay/sync"

    init {
        Thread({
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                sockets += s
                Thread({ runCatching { s.use { session(it) } }; sockets -= s }, "sync-relay-session").apply { isDaemon = true }.start()
            }
        }, "sync-relay-stub").apply { isDaemon = true }.start()
    }

    override fun close() {
        runCatching { server.close() }
        sockets.forEach { runCatching { it.close() } }
    }

    private fun session(s: Socket) {
        val inp = DataInputStream(s.getInputStream().buffered())
        val out = s.getOutputStream().buffered()
        // The HTTP upgrade request: a request line and headers up to a blank line.
        val headers = generateSequence { readLine(inp) }.takeWhile { it.isNotEmpty() }.drop(1)
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val key = headers["sec-websocket-key"]
        val token = headers["authorization"]?.removePrefix("Bearer ")?.trim() ?: ""
        if (key == null || !headers["upgrade"].equals("websocket", true) || !accepts(token)) {
            val code = if (key == null) "400 Bad Request" else "401 Unauthorized"
            out.write("HTTP/1.1 $code\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()); out.flush()
            return
        }
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
        text(out, """{"ev":"paired"}""")
        var put: Triple<String, Long, ByteArrayOutputStream>? = null
        var putSize = -1L
        while (true) {
            val (op, payload) = readFrame(inp, out) ?: return
            if (op == 2) { put?.third?.write(payload); continue }
            val o = runCatching { JSONObject(payload.decodeToString()) }.getOrNull() ?: continue
            if (put != null && o.optString("ev") == "eof") {
                val (k, m, buf) = put; put = null
                val err = if (putSize >= 0 && buf.size().toLong() != putSize) "short" else store.write(k, m, buf.toByteArray())
                text(out, reply(err))
                continue
            }
            when (o.optString("op")) {
                "manifest" -> text(out, store.manifest().put("ok", true).toString())
                "get" -> {
                    val b = store.read(o.optString("k"))
                    if (b == null) { text(out, reply("not_found")); continue }
                    text(out, JSONObject().put("ok", true).put("s", b.size).toString())
                    for (i in b.indices step CHUNK) frame(out, 2, b.copyOfRange(i, minOf(b.size, i + CHUNK)))
                    text(out, """{"ev":"eof"}""")
                }
                "put" -> {
                    val k = o.optString("k"); val m = o.optLong("m")
                    val err = store.refusal(k, m)
                    if (err == null) { put = Triple(k, m, ByteArrayOutputStream()); putSize = o.optLong("s", -1) }
                    text(out, reply(err))
                }
                "tombstone" -> text(out, reply(if (store.tombstone(o.optString("k"), o.optString("d"))) null else "bad"))
                "bye" -> { frame(out, 8, byteArrayOf(0x03, 0xE8.toByte())); return }
                else -> text(out, reply("unknown_op"))
            }
        }
    }

    private fun reply(err: String?) =
        (if (err == null) JSONObject().put("ok", true) else JSONObject().put("ok", false).put("err", err)).toString()

    /** One whole message: (opcode, payload), answering pings; null on close or end of stream. */
    private fun readFrame(inp: DataInputStream, out: OutputStream): Pair<Int, ByteArray>? {
        val msg = ByteArrayOutputStream()
        var opcode = 0
        while (true) {
            val b0 = inp.read(); if (b0 < 0) return null
            val b1 = inp.readUnsignedByte()
            var len = (b1 and 0x7F).toLong()
            if (len == 126L) len = inp.readUnsignedShort().toLong() else if (len == 127L) len = inp.readLong()
            val mask = if (b1 and 0x80 != 0) ByteArray(4).also { inp.readFully(it) } else null
            val data = ByteArray(len.toInt()).also { inp.readFully(it) }
            if (mask != null) for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (val op = b0 and 0x0F) {
                8 -> { runCatching { frame(out, 8, data) }; return null }
                9 -> { frame(out, 10, data); continue }
                10 -> continue
                0 -> msg.write(data)
                else -> { opcode = op; msg.write(data) }
            }
            if (b0 and 0x80 != 0) return opcode to msg.toByteArray()
        }
    }

    private fun text(out: OutputStream, s: String) = frame(out, 1, s.toByteArray())

    /** An unmasked server frame with FIN set. */
    private fun frame(out: OutputStream, op: Int, data: ByteArray) = synchronized(out) {
        out.write(0x80 or op)
        when {
            data.size < 126 -> out.write(data.size)
            data.size < 65536 -> { out.write(126); out.write(data.size shr 8); out.write(data.size and 0xFF) }
            else -> { out.write(127); for (i in 7 downTo 0) out.write(((data.size.toLong() shr (8 * i)) and 0xFF).toInt()) }
        }
        out.write(data)
        out.flush()
    }

    private fun readLine(inp: DataInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = inp.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
    }

    private companion object { const val CHUNK = 64 * 1024 }
}

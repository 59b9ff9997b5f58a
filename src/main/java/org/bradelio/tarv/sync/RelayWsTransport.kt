/*
 * Runs the initiator side of a file sync over one relay WebSocket. OkHttp listener callbacks turn
 * every text, binary and close event into a Frame and put it on the shared inbox queue, and each
 * command sends a JSON text frame and then takes its reply from that queue in arrival order.
 * connect must return true before manifest, get, put or tombstone are used, and close ends the
 * session. Commands must run one at a time: a frame left over from a command that gave up waiting
 * is read as the next command's reply.
 */
package org.bradelio.tarv.sync

import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.bradelio.tarv.discover.CollectorAccount
import org.bradelio.tarv.net.Http

/**
 * Инициатор файл-протокола [SyncTransport] поверх WS-ретрансляции. Один WebSocket на всю сессию
 * (manifest→get/put/tombstone); если соединение разорвалось посреди сессии — последующие команды
 * проваливаются.
 */
class RelayWsTransport(
    private val token: String,
    private val url: String = "wss://sync-relay.example/relay/sync",
) : SyncTransport {
    override val label = "relay"

    /**
     * Both OkHttp callbacks and close events become one frame type, so a single reading thread
     * sees text, binary data and disconnects in the order they arrived.
     */
    private sealed interface Frame {
        data class Text(val s: String) : Frame

        data class Bin(val b: ByteArray) : Frame

        data class Closed(val code: Int, val reason: String) : Frame
    }

    /**
     * A read timeout of 0 turns off OkHttp's own read timeout, so idle waits are limited only by
     * the poll timeouts below, while the 20 s pings keep an idle link checked.
     */
    private val client =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()

    // Unbounded, so frames that come faster than a sink writes them wait instead of being dropped.
    private val inbox = LinkedBlockingQueue<Frame>()
    /**
     * Stays null until connect runs, and while it is null send returns false.
     */
    private var ws: WebSocket? = null

    /**
     * Returns true only if a "paired" event arrives within PAIR_TIMEOUT_S. Binary frames, other
     * events and text that is not JSON (which gives a null ev) are skipped, and the loop keeps
     * waiting.
     */
    override fun connect(): Boolean {
        val req =
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("X-TARV-Role", "initiator")
                .header("User-Agent", Http.userAgent)
                .build()
        // newWebSocket returns at once; the handshake finishes later, and its outcome reaches this
        // method only through the inbox.
        ws =
            client.newWebSocket(
                req,
                object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        inbox.offer(Frame.Text(text))
                    }

                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        inbox.offer(Frame.Bin(bytes.toByteArray()))
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        inbox.offer(Frame.Closed(code, reason))
                    }

                    // A 401 handshake response unlinks the account. Any failure is queued as
                    // Closed with code 1006, so waiting loops end the same way they do on a normal
                    // close.
                    override fun onFailure(
                        webSocket: WebSocket,
                        t: Throwable,
                        response: Response?,
                    ) {
                        if (response?.code == 401) CollectorAccount.unlink()
                        inbox.offer(Frame.Closed(1006, t.message ?: "failure"))
                    }
                },
            )
        // Ждём {"ev":"paired"} (или отказ/закрытие) не дольше PAIR_TIMEOUT_S.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(PAIR_TIMEOUT_S)
        while (System.nanoTime() < deadline) {
            // The one-second poll makes the loop recheck the deadline at least once a second, even
            // when no frames arrive.
            when (val f = inbox.poll(1, TimeUnit.SECONDS)) {
                null -> Unit
                is Frame.Text -> {
                    val ev = runCatching { JSONObject(f.s).optString("ev") }.getOrNull()
                    if (ev == "paired") return true
                    if (ev == "no_responder") {
                        Log.i(TAG, "респондер не в сети")
                        return false
                    }
                }
                is Frame.Closed -> {
                    Log.i(TAG, "close ${f.code} ${f.reason}")
                    return false
                }
                is Frame.Bin -> Unit
            }
        }
        Log.i(TAG, "paired не дождались за ${PAIR_TIMEOUT_S}с")
        return false
    }

    /**
     * The reply is parsed as a manifest first, and that same text must also carry ok:true.
     * Unparseable JSON counts as false.
     */
    override fun manifest(): SyncManifest? {
        if (!send("""{"op":"manifest"}""")) return null
        val text = awaitText() ?: return null
        val m = manifestFromJson(text) ?: return null
        // Ответ без ok:true отбрасываем.
        return if (runCatching { JSONObject(text).optBoolean("ok") }.getOrDefault(false)) m
        else null
    }

    /**
     * The header may give the size in s. Binary frames then go to sink until a text frame arrives.
     * Example: with s=100, frames of 64 and 36 bytes make got=100 and eof returns true. Without s,
     * expected is -1 and any count is accepted. Bytes already written stay in sink on failure.
     */
    override fun get(k: String, sink: OutputStream, onProgress: (Long) -> Unit): Boolean {
        if (!send(JSONObject().put("op", "get").put("k", k).toString())) return false
        val first = awaitText() ?: return false
        val head = runCatching { JSONObject(first) }.getOrNull() ?: return false
        if (!head.optBoolean("ok")) {
            Log.i(TAG, "get $k: ${head.optString("err")}")
            return false
        }
        val expected = head.optLong("s", -1)
        var got = 0L
        while (true) {
            // Waits up to FRAME_TIMEOUT_S for each frame, so a silent gap longer than that fails
            // the transfer.
            when (val f = inbox.poll(FRAME_TIMEOUT_S, TimeUnit.SECONDS) ?: return false) {
                is Frame.Bin -> {
                    sink.write(f.b)
                    got += f.b.size
                    onProgress(got)
                }
                is Frame.Text -> {
                    val msg = runCatching { JSONObject(f.s) }.getOrNull() ?: return false
                    return msg.optString("ev") == "eof" && (expected < 0 || got == expected)
                }
                is Frame.Closed -> return false
            }
        }
    }

    override fun put(
        k: String,
        size: Long,
        mtime: Long,
        source: InputStream,
        onProgress: (Long) -> Unit,
    ): SyncTransport.PutResult {
        val fail = SyncTransport.PutResult.FAILED
        if (!send(JSONObject().put("op", "put").put("k", k).put("s", size).put("m", mtime).toString())) return fail
        val first = awaitText() ?: return fail
        val head = runCatching { JSONObject(first) }.getOrNull() ?: return fail
        if (!head.optBoolean("ok")) {
            // Имя уже занято или помечено удалённым — не пишем.
            val err = head.optString("err")
            return if (err == "exists" || err == "tombstoned") SyncTransport.PutResult.EXISTS else fail
        }
        // The local copy keeps the non-null value for the whole loop even if the property changes.
        val ws = ws ?: return fail
        val buf = ByteArray(CHUNK)
        var sent = 0L
        while (true) {
            // A read can return fewer bytes than CHUNK, and only n bytes are sent. Example: a 150
            // KiB stream goes out as frames of 64, 64 and 22 KiB.
            val n = source.read(buf)
            if (n < 0) break
            // Простой backpressure: не раздуваем send-очередь выше MAX_QUEUED_BYTES. A failed socket
            // never drains its queue, so the wait also ends once the close frame is in the inbox.
            while (ws.queueSize() > MAX_QUEUED_BYTES && inbox.none { it is Frame.Closed }) Thread.sleep(20)
            // OkHttp returns false from send once the socket is closing or its outgoing buffer is
            // full.
            if (!ws.send(buf.toByteString(0, n))) return fail
            sent += n
            onProgress(sent)
        }
        // The eof text ends the body; the server's following reply decides STORED, EXISTS or
        // FAILED.
        if (!send("""{"ev":"eof"}""")) return fail
        val ack = awaitText() ?: return fail
        val res = runCatching { JSONObject(ack) }.getOrNull() ?: return fail
        if (res.optBoolean("ok")) return SyncTransport.PutResult.STORED
        // Файл успел появиться на сервере — не перезаписываем.
        if (res.optString("err") == "exists") return SyncTransport.PutResult.EXISTS
        Log.i(TAG, "put $k: ${res.optString("err")}")
        return fail
    }

    override fun tombstone(k: String, d: String): Boolean {
        if (!send(JSONObject().put("op", "tombstone").put("k", k).put("d", d).toString())) return false
        val res = awaitText()?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return false
        return res.optBoolean("ok")
    }

    /**
     * The bye frame and the close with code 1000 are best-effort. Shutting down the dispatcher's
     * executor stops the client's threads, so connect should not be called after close.
     */
    override fun close() {
        runCatching { ws?.send("""{"op":"bye"}""") }
        runCatching { ws?.close(1000, null) }
        client.dispatcher.executorService.shutdown()
    }

    private fun send(s: String): Boolean = ws?.send(s) ?: false

    /**
     * A timeout, a binary frame or a Closed frame all give null, and the frame taken from the
     * queue is dropped.
     */
    private fun awaitText(): String? =
        when (val f = inbox.poll(FRAME_TIMEOUT_S, TimeUnit.SECONDS) ?: return null) {
            is Frame.Text -> f.s
            else -> null
        }
}

private const val TAG = "TARV/SyncRelay"
private const val PAIR_TIMEOUT_S = 30L
private const val FRAME_TIMEOUT_S = 60L
private const val CHUNK = 64 * 1024
/**
 * With 64 KiB chunks, this limit is about 16 chunks waiting in OkHttp's send queue.
 */
private const val MAX_QUEUED_BYTES = 1L shl 20 // 1 МБ

/*
 * Talks to a PC sync server over plain HTTP on the local network. Each call opens a fresh
 * HttpURLConnection through open, which sets the method, the timeouts and the User-Agent. The call
 * then reads the status code and disconnects in a finally block. Every public operation is wrapped
 * in runCatching, so errors come back as null, false or FAILED instead of exceptions. connect only
 * probes the manifest endpoint, and close has nothing to release because no connection outlives a
 * call.
 */
package org.bradelio.tarv.sync

import android.util.Log
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.io.InputStream
import org.json.JSONObject
import org.bradelio.tarv.net.Http

private const val TAG = "TARV/SyncLan"

/**
 * Used by every request except probe, which has its own shorter default.
 */
private const val CONNECT_MS = 5_000

/**
 * HttpURLConnection applies this to each blocking read, not to the whole transfer, so a large file
 * can take longer than 30 s overall.
 */
private const val READ_MS = 30_000

/** Размер буфера при чтении и записи чанка. */
private const val CHUNK = 64 * 1024

/**
 * Транспорт к серверу синка ПК по LAN: манифест, чанки (get/put) и тумбстоуны.
 *
 * Любой сбой (сервер не поднят, соединение оборвалось, ответ битый) даёт
 * null / false / FAILED вместо исключения.
 */
class LanHttpTransport(
    private val host: String,
    private val port: Int = 8088,
) : SyncTransport {

    override val label: String = "LAN $host"

    /**
     * Has no trailing slash, so every path given to open must start with "/".
     */
    private val base = "http://$host:$port"

    override fun connect(): Boolean = probe(host, port)

    override fun close() {}

    override fun manifest(): SyncManifest? = runCatching {
        val c = open("GET", "/api/sync/manifest")
        try {
            if (c.responseCode == 200) {
                val body = c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                manifestFromJson(body)
            } else null
        } finally {
            c.disconnect()
        }
    }.getOrNull()

    override fun get(k: String, sink: OutputStream, onProgress: (Long) -> Unit): Boolean = runCatching {
        val c = open("GET", "/api/sync/file?k=${enc(k)}")
        try {
            if (c.responseCode != 200) {
                Log.i(TAG, "get $k: HTTP ${c.responseCode}")
                // runCatching is inline, so this returns from get itself; the finally block still
                // disconnects.
                return false
            }
            // The value is -1 when the header is missing, for example with a chunked response, and
            // then the length check below is skipped.
            val want = c.getHeaderFieldLong("Content-Length", -1L)
            var done = 0L
            val buf = ByteArray(CHUNK)
            c.inputStream.use { inp ->
                while (true) {
                    val n = inp.read(buf)
                    if (n < 0) break
                    sink.write(buf, 0, n)
                    done += n
                    onProgress(done)
                }
            }
            // If want is 1000 and only 600 bytes arrived, the result is false. With no header, any
            // byte count counts as success.
            want < 0 || done == want   // короткий поток = обрыв
        } finally {
            c.disconnect()
        }
    }.getOrDefault(false)

    override fun put(k: String, size: Long, mtime: Long, source: InputStream,
                     onProgress: (Long) -> Unit): SyncTransport.PutResult = runCatching {
        val c = open("POST", "/api/sync/file?k=${enc(k)}&m=$mtime")
        try {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/octet-stream")
            // The server gets an exact Content-Length, and the connection stream throws if the
            // source gives more or fewer than size bytes.
            c.setFixedLengthStreamingMode(size)
            val buf = ByteArray(CHUNK)
            runCatching {
                c.outputStream.use { out ->
                    var done = 0L
                    while (true) {
                        val n = source.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        onProgress(done)
                    }
                }
            }
            // Сбой заливки здесь не прерывает: статус ответа всё равно читается.
            when (c.responseCode) {
                200 -> SyncTransport.PutResult.STORED
                // Both codes mean the caller should not resend this key.
                409, 410 -> SyncTransport.PutResult.EXISTS
                else -> {
                    Log.i(TAG, "put $k: HTTP ${c.responseCode}")
                    SyncTransport.PutResult.FAILED
                }
            }
        } finally {
            c.disconnect()
        }
    }.getOrDefault(SyncTransport.PutResult.FAILED)

    override fun tombstone(k: String, d: String): Boolean = runCatching {
        val c = open("POST", "/api/sync/tombstone")
        try {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().put("k", k).put("d", d).toString()
                .toByteArray(Charsets.UTF_8)
            // Uses the UTF-8 byte count, not the character count, so non-ASCII keys get the right
            // length.
            c.setFixedLengthStreamingMode(body.size)
            c.outputStream.use { it.write(body) }
            c.responseCode == 200
        } finally {
            c.disconnect()
        }
    }.getOrDefault(false)

    private fun open(method: String, path: String): HttpURLConnection {
        val c = URL("$base$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = CONNECT_MS
        c.readTimeout = READ_MS
        c.setRequestProperty("User-Agent", Http.userAgent)
        return c
    }

    /**
     * Uses form encoding, so "a b/c" becomes "a+b%2Fc".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {

        /** Есть ли здесь запущенный сервер синка — стучимся в манифест. */
        fun probe(host: String, port: Int = 8088, timeoutMs: Int = 2500): Boolean = runCatching {
            // No method is set, so this is a default GET. Any status other than 200, or any
            // exception, gives false.
            val c = URL("http://$host:$port/api/sync/manifest").openConnection() as HttpURLConnection
            try {
                c.connectTimeout = timeoutMs
                c.readTimeout = timeoutMs
                c.setRequestProperty("User-Agent", Http.userAgent)
                c.responseCode == 200
            } finally {
                c.disconnect()
            }
        }.getOrDefault(false)
    }
}

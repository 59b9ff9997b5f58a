package org.bradelio.tarv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the PC library sync server that sync/LanHttpTransport talks to, over a folder it
 * owns ([dir]/<album>/<file>, tombstones in [dir]/.tombstones.json). On 127.0.0.1, port 0:
 *  - GET /api/sync/manifest: {"proto":1, "files":[{k,s,m}], "tombstones":[{k,d}]} (m in epoch
 *    seconds, d ISO-8601 UTC);
 *  - GET /api/sync/file?k=album/name: the bytes with Content-Length, 404 when absent;
 *  - POST /api/sync/file?k=..&m=..: stores the body (file time m); 409 when the key exists,
 *    410 when a tombstone not older than m covers it; a newer file lifts the tombstone;
 *  - POST /api/sync/tombstone {"k","d"}: keeps the newest d per key and deletes the file when it
 *    is not newer than d.
 * [SyncRelay] serves the same store. [delete] is a deletion made on the PC itself.
 */
class SyncServer(val dir: File) : AutoCloseable {
    private val tombFile = File(dir, ".tombstones.json")

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "sync-server-stub").apply { isDaemon = true } }
        createContext("/api/sync/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, "$it".toByteArray()) } }
        start()
    }

    init { dir.mkdirs() }

    val host: String get() = "127.0.0.1"
    val port: Int get() = server.address.port

    /** Keys of the files held now, sorted. */
    fun keys(): List<String> = synchronized(this) { files().map { it.first }.sorted() }

    /** Tombstones held now, key to ISO time. */
    fun tombstones(): Map<String, String> = synchronized(this) { loadTombs() }

    /** The manifest that GET /api/sync/manifest answers. */
    fun manifest(): JSONObject = synchronized(this) {
        val fa = JSONArray()
        for ((k, f) in files()) fa.put(JSONObject().put("k", k).put("s", f.length()).put("m", f.lastModified() / 1000))
        val ta = JSONArray()
        for ((k, d) in loadTombs()) ta.put(JSONObject().put("k", k).put("d", d))
        JSONObject().put("proto", 1).put("files", fa).put("tombstones", ta)
    }

    /** The bytes of [k], or null when it is not held. */
    fun read(k: String): ByteArray? = synchronized(this) { fileOf(k)?.takeIf { it.isFile }?.readBytes() }

    /** Why [k] with time [m] can't be stored ("exists", "tombstoned", "bad key"), or null when it can. */
    fun refusal(k: String, m: Long): String? = synchronized(this) {
        val f = fileOf(k) ?: return "bad key"
        val d = loadTombs()[k]?.let { Instant.parse(it).epochSecond }
        when {
            f.exists() -> "exists"
            d != null && d >= m -> "tombstoned"
            else -> null
        }
    }

    /** Stores [bytes] under [k] with file time [m] (epoch seconds); the refusal when it can't. */
    fun write(k: String, m: Long, bytes: ByteArray): String? = synchronized(this) {
        refusal(k, m)?.let { return it }
        val f = fileOf(k)!!
        f.parentFile.mkdirs()
        val tmp = File(f.parentFile, ".${f.name}.part")
        tmp.writeBytes(bytes)
        tmp.renameTo(f)
        if (m > 0) f.setLastModified(m * 1000)
        val t = loadTombs()
        if (t.remove(k) != null) saveTombs(t)
        null
    }

    /** Records a deletion of [k] at [d]; the newest time per key stays. False for a bad key or time. */
    fun tombstone(k: String, d: String): Boolean = synchronized(this) {
        val f = fileOf(k) ?: return false
        val sec = runCatching { Instant.parse(d).epochSecond }.getOrNull() ?: return false
        val t = loadTombs()
        val have = t[k]?.let { Instant.parse(it).epochSecond }
        if (have == null || sec > have) { t[k] = d; saveTombs(t) }
        if (f.isFile && f.lastModified() / 1000 <= sec) f.delete()
        true
    }

    /** A deletion on the PC: the file goes and a tombstone dated now stays. */
    fun delete(k: String) { tombstone(k, Instant.ofEpochSecond(System.currentTimeMillis() / 1000).toString()) }

    override fun close() {
        server.stop(0)
        (server.executor as? ExecutorService)?.shutdownNow()
    }

    private fun files(): List<Pair<String, File>> =
        (dir.listFiles() ?: emptyArray()).filter { it.isDirectory && !it.name.startsWith(".") }.flatMap { a ->
            (a.listFiles() ?: emptyArray()).filter { it.isFile && !it.name.startsWith(".") }.map { "${a.name}/${it.name}" to it }
        }

    /** The file for an "album/name" key, or null for any other shape (no paths out of [dir]). */
    private fun fileOf(k: String): File? {
        val p = k.split('/')
        if (p.size != 2 || p.any { it.isBlank() || it.startsWith(".") || '\\' in it }) return null
        return File(File(dir, p[0]), p[1])
    }

    private fun loadTombs(): MutableMap<String, String> {
        val o = runCatching { JSONObject(tombFile.readText()) }.getOrNull() ?: return sortedMapOf()
        return o.keys().asSequence().associateWithTo(sortedMapOf()) { o.getString(it) }
    }

    private fun saveTombs(t: Map<String, String>) = tombFile.writeText(JSONObject(t).toString())

    private fun handle(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val k = q["k"] ?: ""
        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /api/sync/manifest" -> reply(ex, 200, manifest().toString().toByteArray(), "application/json")
            "GET /api/sync/file" -> read(k)?.let { reply(ex, 200, it, "application/octet-stream") } ?: reply(ex, 404, ByteArray(0))
            "POST /api/sync/file" -> {
                val body = ex.requestBody.use { it.readBytes() }
                when (write(k, q["m"]?.toLongOrNull() ?: 0, body)) {
                    null -> reply(ex, 200, ByteArray(0))
                    "exists" -> reply(ex, 409, ByteArray(0))
                    "tombstoned" -> reply(ex, 410, ByteArray(0))
                    else -> reply(ex, 400, ByteArray(0))
                }
            }
            "POST /api/sync/tombstone" -> {
                val o = runCatching { JSONObject(ex.requestBody.use { it.readBytes() }.decodeToString()) }.getOrNull()
                reply(ex, if (o != null && tombstone(o.optString("k"), o.optString("d"))) 200 else 400, ByteArray(0))
            }
            else -> reply(ex, 404, ByteArray(0))
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String? = null) {
        type?.let { ex.responseHeaders.set("Content-Type", it) }
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) } else ex.close()
    }
}

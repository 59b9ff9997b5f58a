package org.bradelio.tarv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Stand-in for the ListenBrainz API, on 127.0.0.1 (port 0), written from the calls
 * [org.bradelio.tarv.scrobble.ListenBrainzClient] makes: `GET /1/validate-token`,
 * `POST /1/submit-listens` (`playing_now` with `return_msid=true`, and `import`),
 * `GET /1/metadata/lookup/` and `POST /1/feedback/recording-feedback`.
 *
 * Accounts are the [tokens] map (token -> user name); an unknown token gets 401 on every call but
 * validate-token, which answers `valid: false`. Recordings added with [addRecording] are what the
 * lookup finds. Every request is kept in [requests]; accepted listens, now-playing items and
 * feedback in [imported], [nowPlaying] and [feedback]. [failNext] makes the next calls to a path
 * answer an error status (429 with `X-RateLimit-Reset-In`, 401, 5xx). Point the app at [base]
 * through the system property `tarv.listenbrainz.base`.
 */
class ListenBrainzServer(private val tokens: Map<String, String>) : Closeable {

    /** One request as received, with the status it was answered and when (epoch ms). */
    data class Request(val method: String, val path: String, val query: String?, val token: String?,
                       val body: String, val status: Int, val atMs: Long = System.currentTimeMillis())

    private class Failure(val code: Int, val resetInSec: Int?)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val failures = mutableMapOf<String, ArrayDeque<Failure>>()
    private val recordings = mutableMapOf<String, String>()
    private val msids = mutableMapOf<String, String>()

    val requests = CopyOnWriteArrayList<Request>()
    /** Listens accepted through `import`, each a payload item (track_metadata, listened_at). */
    val imported = CopyOnWriteArrayList<JSONObject>()
    /** Items accepted through `playing_now`, each with the `recording_msid` it was given. */
    val nowPlaying = CopyOnWriteArrayList<JSONObject>()
    /** Accepted feedback bodies (score, recording_mbid and/or recording_msid) with the user. */
    val feedback = CopyOnWriteArrayList<JSONObject>()

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, err(500, "$it")) } }
        server.start()
    }

    /** Makes the next [times] calls to [path] (e.g. "/1/submit-listens") answer [code]. */
    @Synchronized
    fun failNext(path: String, code: Int, resetInSec: Int? = null, times: Int = 1) {
        repeat(times) { failures.getOrPut(path) { ArrayDeque() }.add(Failure(code, resetInSec)) }
    }

    /** Adds a recording that the metadata lookup finds; returns its recording_mbid. */
    @Synchronized
    fun addRecording(artist: String, title: String): String =
        recordings.getOrPut(key(artist, title)) { UUID.randomUUID().toString() }

    /** The requests to [path] so far. */
    fun requestsTo(path: String): List<Request> = requests.filter { it.path == path }

    override fun close() = server.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Token ")?.trim()
        val user = token?.let { tokens[it] }
        val fail = failures[path]?.removeFirstOrNull()
        val (status, answer) = when {
            fail != null -> {
                if (fail.code == 429 && fail.resetInSec != null)
                    ex.responseHeaders.add("X-RateLimit-Reset-In", fail.resetInSec.toString())
                fail.code to err(fail.code, "failure asked for")
            }
            path == "/1/validate-token" && ex.requestMethod == "GET" ->
                200 to if (user != null) JSONObject().put("code", 200).put("message", "Token valid.")
                    .put("valid", true).put("user_name", user)
                else JSONObject().put("code", 200).put("message", "Token invalid.").put("valid", false)
            user == null -> 401 to err(401, "You need to provide an Authorization header.")
            path == "/1/submit-listens" && ex.requestMethod == "POST" -> submit(body, params(query), user)
            path == "/1/metadata/lookup/" && ex.requestMethod == "GET" -> lookup(params(query))
            path == "/1/feedback/recording-feedback" && ex.requestMethod == "POST" -> feedback(body, user)
            else -> 404 to err(404, "Not found")
        }
        requests += Request(ex.requestMethod, path, query, token, body, status)
        reply(ex, status, answer)
    }

    private fun submit(body: String, q: Map<String, String>, user: String): Pair<Int, JSONObject> {
        val j = runCatching { JSONObject(body) }.getOrNull() ?: return 400 to err(400, "Invalid JSON")
        val type = j.optString("listen_type")
        val payload = j.optJSONArray("payload") ?: return 400 to err(400, "No payload")
        val items = (0 until payload.length()).map { payload.getJSONObject(it) }
        for (item in items) {
            val m = item.optJSONObject("track_metadata") ?: return 400 to err(400, "No track_metadata")
            if (m.optString("artist_name").isBlank() || m.optString("track_name").isBlank())
                return 400 to err(400, "artist_name and track_name are required")
            when (type) {
                "playing_now" -> if (items.size != 1 || item.has("listened_at"))
                    return 400 to err(400, "playing_now takes one listen without listened_at")
                "import", "single" -> if (item.optLong("listened_at") <= 0)
                    return 400 to err(400, "listened_at is required")
                else -> return 400 to err(400, "Unknown listen_type")
            }
        }
        val ok = JSONObject().put("status", "ok")
        if (type == "playing_now") {
            val m = items[0].getJSONObject("track_metadata")
            val msid = msids.getOrPut(key(m.getString("artist_name"), m.getString("track_name"))) {
                UUID.randomUUID().toString()
            }
            nowPlaying += JSONObject(items[0].toString()).put("recording_msid", msid).put("user", user)
            if (q["return_msid"] == "true") ok.put("recording_msid", msid)
        } else {
            items.forEach { imported += JSONObject(it.toString()).put("user", user) }
        }
        return 200 to ok
    }

    private fun lookup(q: Map<String, String>): Pair<Int, JSONObject> {
        val artist = q["artist_name"] ?: return 400 to err(400, "artist_name is required")
        val title = q["recording_name"] ?: return 400 to err(400, "recording_name is required")
        val mbid = recordings[key(artist, title)] ?: return 200 to JSONObject()
        return 200 to JSONObject().put("artist_credit_name", artist).put("recording_name", title)
            .put("recording_mbid", mbid)
    }

    private fun feedback(body: String, user: String): Pair<Int, JSONObject> {
        val j = runCatching { JSONObject(body) }.getOrNull() ?: return 400 to err(400, "Invalid JSON")
        if (!j.has("score") || j.optInt("score", 9) !in -1..1) return 400 to err(400, "score must be -1, 0 or 1")
        val known = (j.optString("recording_mbid").isNotBlank() && j.getString("recording_mbid") in recordings.values) ||
            (j.optString("recording_msid").isNotBlank() && j.getString("recording_msid") in msids.values)
        if (!known) return 400 to err(400, "Unknown recording")
        feedback += JSONObject(body).put("user", user)
        return 200 to JSONObject().put("status", "ok")
    }

    private fun key(artist: String, title: String) = artist.trim().lowercase() + "\u0000" + title.trim().lowercase()

    private fun params(q: String?): Map<String, String> = q.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { p -> p.substringBefore('=').let(::dec) to dec(p.substringAfter('=', "")) }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun err(code: Int, msg: String) = JSONObject().put("code", code).put("error", msg)

    private fun reply(ex: HttpExchange, code: Int, j: JSONObject) {
        val b = j.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }
}

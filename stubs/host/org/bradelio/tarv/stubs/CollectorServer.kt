package org.bradelio.tarv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the radio collector's HTTP API, the service that discover/CollectorApi talks to
 * (discovery, one-time app links, favourite likes, personal sync settings, the ListenBrainz token).
 * Serves on 127.0.0.1 (port 0), from a catalogue of stations kept here, every endpoint the app
 * calls:
 *  - GET /api/recommend?artists=a,b&limit=n: catalogue stations playing any of the artists, most
 *    matched first, each with its matched_artists and a reason ({"stations": [...]});
 *  - GET /api/station/{uuid} (one station) and GET /api/station/{uuid}/similar?limit=n (stations
 *    sharing tags or artists with it, most shared first, {"similar": [...]}); 404 for an unknown uuid;
 *  - POST /api/stations/resolve {"urls": [...]}: {"resolved": {url: uuid}} for known stream URLs;
 *  - POST /api/app-link/claim {"code", "label"}: a new bearer token for a code from [issueLinkCode],
 *    each code good once;
 *  - with "Authorization: Bearer <token>" (401 for any other token): GET /api/likes,
 *    PUT and DELETE /api/like/{uuid}, GET /api/settings/sync ({"sync_relay", "relay_url"}),
 *    GET /api/lb/token ({"token", "lb_user"}, 404 until [setLbToken]).
 * Point the app at it with System.setProperty("tarv.collector.base", server.baseUrl).
 */
class CollectorServer : AutoCloseable {

    /**
     * One catalogue station. [artists] are the artists it is known to play; [streamOnDetail]
     * leaves the stream URL out of the recommend/similar/likes lists, so only GET /api/station/{uuid}
     * gives it (as for streams the collector resolves on demand).
     */
    data class Station(
        val uuid: String,
        val name: String,
        val streamUrl: String,
        val codec: String = "MP3",
        val tags: List<String> = emptyList(),
        val artists: List<String> = emptyList(),
        val country: String? = null,
        val splittable: Boolean? = null,
        val variants: Int = 1,
        val streamOnDetail: Boolean = false,
    )

    /** Per-token account state: liked uuids (in order of liking), sync settings, LB token. */
    private class Account(val label: String) {
        val likes: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())
        @Volatile var syncRelay = false
        @Volatile var relayUrl = ""
        @Volatile var lbToken = ""
        @Volatile var lbUser = ""
    }

    val stations = CopyOnWriteArrayList<Station>()
    private val codes = ConcurrentHashMap.newKeySet<String>()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val random = SecureRandom()
    /** Every request seen, as "METHOD /path?query", for tests that check what was (not) asked. */
    val requests = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "collector-stub").apply { isDaemon = true } }
        createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, JSONObject().put("error", "$it")) } }
        start()
    }

    /** Base URL for tarv.collector.base, e.g. http://127.0.0.1:41234 (no trailing slash). */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun addStation(s: Station): Station = s.also { stations += it }

    /** A fresh six-digit one-time link code, as the collector's web page would show it. */
    fun issueLinkCode(): String {
        var c: String
        do { c = "%06d".format(random.nextInt(1_000_000)) } while (!codes.add(c))
        return c
    }

    /** Issues a code and claims it at once: a linked token without the app's claim call. */
    fun newToken(label: String = "test"): String = claim(issueLinkCode(), label)!!

    /** The device label that came with the claim of [token], or null for an unknown token. */
    fun labelOf(token: String): String? = accounts[token]?.label

    fun likesOf(token: String): List<String> = accounts[token]?.let { a -> synchronized(a.likes) { a.likes.toList() } }.orEmpty()

    fun setSyncRelay(token: String, enabled: Boolean, relayUrl: String) {
        val a = accounts.getValue(token)
        a.relayUrl = relayUrl; a.syncRelay = enabled
    }

    fun setLbToken(token: String, lbToken: String, lbUser: String = "") {
        val a = accounts.getValue(token)
        a.lbUser = lbUser; a.lbToken = lbToken
    }

    /** Revokes [token]: later calls with it get 401. */
    fun revoke(token: String) { accounts.remove(token) }

    override fun close() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    private fun claim(code: String, label: String): String? {
        if (!codes.remove(code)) return null
        val bytes = ByteArray(24).also(random::nextBytes)
        val token = bytes.joinToString("") { "%02x".format(it) }
        accounts[token] = Account(label)
        return token
    }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.rawPath.trimEnd('/')
        val query = parseQuery(ex.requestURI.rawQuery)
        requests += "$method ${ex.requestURI}"
        val seg = path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        when {
            method == "GET" && path == "/api/recommend" -> {
                val wanted = query["artists"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                if (wanted.isEmpty()) return reply(ex, 400, JSONObject().put("error", "artists required"))
                val keys = wanted.map { it.lowercase() }.toSet()
                val hits = stations.map { s -> s to s.artists.filter { it.lowercase() in keys } }
                    .filter { it.second.isNotEmpty() }
                    .sortedByDescending { it.second.size }
                    .take(limitOf(query))
                val arr = JSONArray()
                hits.forEach { (s, matched) ->
                    arr.put(json(s, listed = true).put("matched_artists", JSONArray(matched))
                        .put("reason", "plays ${matched.joinToString(", ")}"))
                }
                reply(ex, 200, JSONObject().put("stations", arr))
            }
            method == "GET" && seg.size in 3..4 && seg[0] == "api" && seg[1] == "station" -> {
                val s = stations.firstOrNull { it.uuid == seg[2] }
                    ?: return reply(ex, 404, JSONObject().put("error", "unknown station"))
                if (seg.size == 3) return reply(ex, 200, json(s, listed = false))
                if (seg[3] != "similar") return reply(ex, 404, JSONObject().put("error", "not found"))
                val mine = s.tags.map { it.lowercase() }.toSet() + s.artists.map { "a:" + it.lowercase() }
                val arr = JSONArray()
                stations.asSequence().filter { it.uuid != s.uuid }
                    .map { o -> o to (o.tags.map { it.lowercase() } + o.artists.map { "a:" + it.lowercase() }).count { it in mine } }
                    .filter { it.second > 0 }.sortedByDescending { it.second }.take(limitOf(query))
                    .forEach { (o, n) -> arr.put(json(o, listed = true).put("reason", "$n in common with ${s.name}")) }
                reply(ex, 200, JSONObject().put("similar", arr))
            }
            method == "POST" && path == "/api/stations/resolve" -> {
                val urls = runCatching { JSONObject(body).getJSONArray("urls") }.getOrNull()
                    ?: return reply(ex, 400, JSONObject().put("error", "urls required"))
                val out = JSONObject()
                for (i in 0 until minOf(urls.length(), 256)) {
                    val u = urls.optString(i).trim()
                    stations.firstOrNull { it.streamUrl.trim() == u }?.let { out.put(u, it.uuid) }
                }
                reply(ex, 200, JSONObject().put("resolved", out))
            }
            method == "POST" && path == "/api/app-link/claim" -> {
                val o = runCatching { JSONObject(body) }.getOrNull()
                    ?: return reply(ex, 400, JSONObject().put("error", "bad body"))
                val token = claim(o.optString("code"), o.optString("label"))
                    ?: return reply(ex, 404, JSONObject().put("error", "unknown or used code"))
                reply(ex, 200, JSONObject().put("token", token))
            }
            else -> authed(ex, method, path, seg)
        }
    }

    /** The bearer-token endpoints; 401 when the token is missing or unknown. */
    private fun authed(ex: HttpExchange, method: String, path: String, seg: List<String>) {
        val known = method to path in setOf("GET" to "/api/likes", "GET" to "/api/settings/sync", "GET" to "/api/lb/token") ||
            (method == "PUT" || method == "DELETE") && seg.size == 3 && seg[0] == "api" && seg[1] == "like"
        if (!known) return reply(ex, 404, JSONObject().put("error", "not found"))
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val acc = accounts[auth.removePrefix("Bearer ").trim()].takeIf { auth.startsWith("Bearer ") }
            ?: return reply(ex, 401, JSONObject().put("error", "invalid token"))
        when {
            path == "/api/likes" -> {
                val arr = JSONArray()
                synchronized(acc.likes) { acc.likes.toList() }.mapNotNull { u -> stations.firstOrNull { it.uuid == u } }
                    .forEach { arr.put(json(it, listed = true)) }
                reply(ex, 200, JSONObject().put("stations", arr))
            }
            path == "/api/settings/sync" ->
                reply(ex, 200, JSONObject().put("sync_relay", acc.syncRelay).put("relay_url", acc.relayUrl))
            path == "/api/lb/token" ->
                if (acc.lbToken.isBlank()) reply(ex, 404, JSONObject().put("error", "no ListenBrainz token"))
                else reply(ex, 200, JSONObject().put("token", acc.lbToken).put("lb_user", acc.lbUser))
            method == "PUT" -> {
                if (stations.none { it.uuid == seg[2] }) return reply(ex, 404, JSONObject().put("error", "unknown station"))
                acc.likes.add(seg[2])
                reply(ex, 200, JSONObject().put("liked", seg[2]))
            }
            else -> { acc.likes.remove(seg[2]); reply(ex, 200, JSONObject().put("unliked", seg[2])) }
        }
    }

    private fun json(s: Station, listed: Boolean): JSONObject = JSONObject()
        .put("uuid", s.uuid).put("name", s.name)
        .apply { if (!(listed && s.streamOnDetail)) put("stream_url", s.streamUrl) }
        .put("codec", s.codec)
        .put("tags", s.tags.joinToString(","))
        .apply { s.country?.let { put("country", it) } }
        .apply { s.splittable?.let { put("splittable", it) } }
        .put("variants", s.variants)

    private fun limitOf(q: Map<String, String>): Int = q["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun reply(ex: HttpExchange, code: Int, o: JSONObject) {
        val bytes = o.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

package org.bradelio.tarv.discover

import android.os.Build

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.net.Http

/** Client for the radio collector's HTTP API, including the bearer-token account calls. */
object CollectorApi {

    /** The collector's base URL; the system property tarv.collector.base overrides it. */
    val BASE: String get() = System.getProperty("tarv.collector.base") ?: "https://radio-collector.example"

    /** Collapse variants sharing the same base name, keeping the first of each. */
    private fun dedupByName(list: List<Suggestion>): List<Suggestion> =
        list.distinctBy { variantBaseName(it.name) }

    /** Suggestions for favourite artists. Returns `emptyList()` when there is
     * nothing to ask about (no request made); `null` on any fetch failure. */
    fun byArtists(artists: List<String>, limit: Int = 20): List<Suggestion>? {
        if (artists.isEmpty()) return emptyList()
        // At most 20 artists are sent, whatever limit is; the comma-joined list is encoded as one
        // query value.
        val csv = URLEncoder.encode(artists.take(20).joinToString(","), "UTF-8")
        val r = Http.request("GET", "$BASE/api/recommend?artists=$csv&limit=$limit") ?: return null
        if (!r.ok) return null
        // Dedup runs before take, so the limit counts distinct base names rather than raw entries.
        return dedupByName(suggestionsFromBody(r.body, "stations")).take(limit)
    }

    /** Fetch collector-known neighbours for [uuid]. `null` on any failure (offline,
     * provider down, malformed response). */
    fun similar(uuid: String, limit: Int = 20): List<Suggestion>? {
        // Asks for twice the limit because dedupByName can collapse several variants into one;
        // with limit 20, 40 are requested so up to 20 distinct names can remain.
        val r = Http.request("GET", "$BASE/api/station/$uuid/similar?limit=${limit * 2}") ?: return null
        if (!r.ok) return null
        return dedupByName(suggestionsFromBody(r.body, "similar")).take(limit)
    }

    /** One station by uuid; `null` on failure. */
    fun station(uuid: String): Suggestion? {
        val r = Http.request("GET", "$BASE/api/station/$uuid") ?: return null
        if (!r.ok) return null
        // A body that is not a JSON object, or a station without uuid or name, gives null.
        return runCatching { suggestionFromJson(JSONObject(r.body)) }.getOrNull()
    }

    /**
     * "TARV App · <Make> <Model>", capped at 64 characters — the device label
     * sent along with the claim.
     */
    private fun deviceLabel(): String {
        val make = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        val name = if (model.isEmpty()) make
            // Some OEM builds already prefix the model with the make.
            else if (make.isEmpty() || model.startsWith(make, ignoreCase = true)) model
            else "$make $model"
        val cap = name.replaceFirstChar { it.uppercase() }
        // A device with neither make nor model reports just "TARV App"; the 64-character cap
        // includes the prefix.
        return (if (cap.isBlank()) "TARV App" else "TARV App · $cap").take(64)
    }

    /** Claim the one-time code. Returns the bearer token, or null on failure. */
    fun claim(code: String): String? {
        // Spaces and dashes are dropped and letters upper-cased, so "ab-12 cd" is sent as
        // "AB12CD".
        val c = code.replace(" ", "").replace("-", "").trim().uppercase()
        val body = JSONObject().put("code", c).put("label", deviceLabel()).toString()
            .toByteArray(Charsets.UTF_8)
        val r = Http.request("POST", "$BASE/api/app-link/claim", body = body) ?: return null
        if (!r.ok) return null
        return runCatching { JSONObject(r.body) }.getOrNull()
            ?.optString("token")?.takeIf { it.isNotBlank() }
    }

    /** Resolves up to 256 stream [urls] to the collector's station uuids (url -> uuid); `null` on failure. */
    fun resolve(urls: List<String>): Map<String, String>? {
        if (urls.isEmpty()) return emptyMap()
        val arr = JSONArray()
        // URLs beyond the first 256 are not sent and so never appear in the result.
        urls.take(256).forEach { arr.put(it) }
        val body = JSONObject().put("urls", arr).toString().toByteArray(Charsets.UTF_8)
        val r = Http.request("POST", "$BASE/api/stations/resolve", body = body) ?: return null
        if (!r.ok) return null
        return runCatching {
            val m = JSONObject(r.body).optJSONObject("resolved") ?: JSONObject()
            buildMap {
                for (k in m.keys()) {
                    val v = m.optString(k)
                    // URLs the server left out or mapped to an empty string are absent from the
                    // map, so callers must handle missing keys.
                    if (v.isNotEmpty()) put(k, v)
                }
            }
        }.getOrNull()
    }

    /** A 401 means the token is no longer accepted — drop the link locally. */
    private fun revokedIf401(r: Http.Response?) {
        // Only an actual 401 unlinks; a null response, with no reply at all, leaves the link in
        // place.
        if (r?.code == 401) CollectorAccount.unlink()
    }

    fun likes(token: String): List<Suggestion>? {
        val r = Http.request("GET", "$BASE/api/likes", mapOf("Authorization" to "Bearer $token"))
        // Runs before the null/ok check so a 401 still unlinks even though this call then returns
        // null.
        revokedIf401(r)
        if (r == null || !r.ok) return null
        return suggestionsFromBody(r.body, "stations")
    }

    /** Returns true iff the server confirmed the state change (2xx). */
    fun setLike(token: String, uuid: String): Boolean {
        val r = Http.request("PUT", "$BASE/api/like/$uuid", mapOf("Authorization" to "Bearer $token"))
        revokedIf401(r)
        return r != null && r.ok
    }

    fun unsetLike(token: String, uuid: String): Boolean {
        val r = Http.request("DELETE", "$BASE/api/like/$uuid", mapOf("Authorization" to "Bearer $token"))
        revokedIf401(r)
        return r != null && r.ok
    }

    /** Personal settings as (sync_relay, relay_url); `null` on failure. */
    fun syncSettings(token: String): Pair<Boolean, String>? {
        val r = Http.request(
            "GET", "$BASE/api/settings/sync", mapOf("Authorization" to "Bearer $token"),
        )
        revokedIf401(r)
        if (r == null || !r.ok) return null
        return runCatching {
            val o = JSONObject(r.body)
            // Missing fields fall back to false and an empty string rather than failing the parse.
            o.optBoolean("sync_relay") to o.optString("relay_url")
        }.getOrNull()
    }

    /** ListenBrainz token as `(token, lb_user)`; `null` on failure or a blank token. */
    fun fetchLbToken(token: String): Pair<String, String>? {
        val r = Http.request("GET", "$BASE/api/lb/token", mapOf("Authorization" to "Bearer $token"))
        revokedIf401(r)
        if (r == null || !r.ok) return null
        return runCatching {
            val o = JSONObject(r.body)
            val t = o.optString("token")
            if (t.isBlank()) null else t to o.optString("lb_user")
        }.getOrNull()
    }
}

/**
 * Standalone bitrate/codec/quality tokens (e.g. "64kbps", "AAC+", "hq") that
 * [variantBaseName] drops, so the same station with and without such a suffix
 * gets one key.
 */
private val NOISE_TOKEN = Regex(
    "^(\\d{2,4}(k|kbps)?|(aac|aacp|acc|mp3|ogg|opus|flac|vorbis)(\\+\\w*)?|hq|lq|hi(gh)?|low)$",
    RegexOption.IGNORE_CASE,
)

/** Parses one station object; `null` when uuid or name is missing. */
fun suggestionFromJson(o: JSONObject): Suggestion? {
    val uuid = o.optString("uuid"); val name = o.optString("name")
    if (uuid.isEmpty() || name.isEmpty()) return null
    val artists = o.optJSONArray("matched_artists")
    return Suggestion(
        uuid = uuid, name = name,
        streamUrl = o.optString("stream_url").ifEmpty { null },
        codec = o.optString("codec").ifEmpty { null },
        country = o.optString("country").ifEmpty { null },
        favicon = o.optString("favicon").ifEmpty { null },
        tags = o.optString("tags").ifEmpty { null },
        splittable = if (o.has("splittable")) o.optBoolean("splittable") else null,
        needsProxy = o.optBoolean("needs_proxy", false),
        reason = o.optString("reason").ifEmpty { null },
        matchedArtists = buildList {
            // Empty artist strings are skipped; a missing array gives an empty list.
            for (i in 0 until (artists?.length() ?: 0)) artists?.optString(i)?.takeIf { it.isNotEmpty() }?.let(::add)
        },
        variants = o.optInt("variants", 1),
    )
}

/** Name-dedup key: lowercase, with bracketed parts, separators and noise tokens removed. */
fun variantBaseName(name: String): String =
    // Brackets strip their CONTENT (bitrate/codec/tags in parens); separators
    // split and drop standalone metadata tokens that survive outside brackets.
    name.replace(Regex("[\\[(].*?[\\])]"), " ")
        .split(Regex("[\\s,·|/-]+"))
        .filter { it.isNotEmpty() && !NOISE_TOKEN.matches(it) }
        .joinToString(" ")
        .lowercase()

/**
 * A malformed body or missing array yields an empty list, not null; non-object entries and
 * stations without uuid or name are skipped.
 */
fun suggestionsFromBody(body: String, arrayKey: String): List<Suggestion> =
    runCatching {
        val arr = JSONObject(body).optJSONArray(arrayKey) ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                suggestionFromJson(arr.optJSONObject(i) ?: continue)?.let(::add)
            }
        }
    }.getOrDefault(emptyList())

fun Suggestion.toRadioStation(): RadioStation? {
    // Without a stream URL there is nothing to play, so no station is built.
    val url = streamUrl ?: return null
    val codec = when {
        // Only codecs containing "aac" (e.g. "AAC+") map to "aac"; anything else, including a
        // missing codec, becomes "mp3".
        codec?.contains("aac", ignoreCase = true) == true -> "aac"
        else -> "mp3"
    }
    return RadioStation(
        name = name,
        url = url,
        codec = codec,
        genre = tags?.split(',')?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() },
        favicon = favicon,
        uuid = uuid,
        // Splittable unless the collector explicitly says otherwise.
        recordable = splittable != false,
    )
}

package org.bradelio.tarv.scrobble

import java.net.URLEncoder
import org.json.JSONObject
import org.bradelio.tarv.net.Http

// ListenBrainz client with single-user token auth. Endpoints: /1/validate-token,
// /1/submit-listens, /1/metadata/lookup and /1/feedback/recording-feedback. Raw org.json.
// Network goes through [org.bradelio.tarv.net.Http]; a null response (no connection) is
// turned into a retryable [LbResult] by the submitting methods.
class ListenBrainzClient(
    private val token: String,
    private val client: ClientId,
    private val base: String = System.getProperty("tarv.listenbrainz.base") ?: "https://api.listenbrainz.org",
) {
    private fun auth(): Map<String, String> = mapOf("Authorization" to "Token $token")

    /** Validate the token. Returns the ListenBrainz username if valid, null if the token is
     *  invalid or the request failed (e.g. offline). */
    fun validateToken(): String? {
        val r = Http.request("GET", "$base/1/validate-token", auth()) ?: return null
        // A non-OK status, "valid": false, an unparseable body or a blank user_name all give null.
        return if (!r.ok) null
        else runCatching { JSONObject(r.body).takeIf { j -> j.optBoolean("valid") } }
            .getOrNull()?.optString("user_name")?.takeIf { it.isNotBlank() }
    }

    /** playing_now: ONE listen, sent without a listened_at timestamp; returns the
     *  recording_msid from the response. Null on any failure — now-playing is best-effort. */
    fun playingNow(l: Listen): String? {
        // playing_now carries no timestamp; clearing listenedAt makes listenJson omit listened_at.
        val body = submitBody("playing_now", listOf(l.copy(listenedAt = null)), client).toString()
            .toByteArray(Charsets.UTF_8)
        // return_msid=true is what makes the response carry recording_msid.
        val r = Http.request("POST", "$base/1/submit-listens?return_msid=true", auth(), body)
            ?: return null
        if (!r.ok) return null
        // optString yields "" for a missing key, which the blank check turns into null.
        return runCatching { JSONObject(r.body).optString("recording_msid") }.getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    /** import: submits a batch of listens; an empty batch succeeds without a request.
     *  Status handling is in [asResult]. */
    fun submit(listens: List<Listen>): LbResult {
        if (listens.isEmpty()) return LbResult.Ok
        val body = submitBody("import", listens, client).toString().toByteArray(Charsets.UTF_8)
        return asResult(Http.request("POST", "$base/1/submit-listens", auth(), body))
    }

    /** Returns the recording_mbid that the metadata lookup finds for [artist] and [title],
     *  else null. */
    fun lookupMbid(artist: String, title: String): String? {
        // Both values are encoded so an '&' or '=' in a name cannot split the query.
        val q = "artist_name=${enc(artist)}&recording_name=${enc(title)}"
        val r = Http.request("GET", "$base/1/metadata/lookup/?$q", auth()) ?: return null
        if (!r.ok) return null
        return runCatching { JSONObject(r.body).optString("recording_mbid") }.getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    /** recording-feedback: sends `recording_mbid` and/or `recording_msid`, whichever are known,
     *  with [score]. Dropped when neither is known. Statuses like submits. */
    fun feedback(mbid: String?, msid: String?, score: Int): LbResult {
        // With neither id there is nothing to identify the recording, so retrying could never
        // succeed.
        if (mbid == null && msid == null) return LbResult.Drop
        val body = JSONObject().put("score", score).apply {
            mbid?.let { put("recording_mbid", it) }
            msid?.let { put("recording_msid", it) }
        }.toString().toByteArray(Charsets.UTF_8)
        return asResult(Http.request("POST", "$base/1/feedback/recording-feedback", auth(), body))
    }

    private fun asResult(r: Http.Response?): LbResult = when {
        // No response means no connection, so the entry is kept for a later attempt.
        r == null -> LbResult.Retry()
        r.ok -> LbResult.Ok
        // Rate limited: retry after the server-provided delay, if any.
        r.code == 429 -> LbResult.Retry(r.header("x-ratelimit-reset-in")?.toIntOrNull())
        // An auth rejection keeps the entry for a later attempt instead of dropping it, so a
        // replaced token can still deliver it.
        r.code == 401 -> LbResult.Retry()
        r.code in 500..599 -> LbResult.Retry()
        else -> LbResult.Drop
    }

    /**
     * Form encoding: a space becomes '+', and '&' becomes %26.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}

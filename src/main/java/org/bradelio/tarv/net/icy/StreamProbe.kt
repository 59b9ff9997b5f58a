package org.bradelio.tarv.net.icy

import java.net.HttpURLConnection
import java.net.URL
import org.bradelio.tarv.net.Http

private const val CONNECT_MS = 5_000

private const val READ_MS = 8_000

/** Content types of an HLS playlist (RFC 8216 and the older names servers still send). */
private val HLS_TYPES = setOf(
    "application/vnd.apple.mpegurl", "application/x-mpegurl", "audio/mpegurl", "audio/x-mpegurl",
)

/**
 * Checks a stream URL for the add-stream dialog: one GET with `Icy-MetaData: 1`, reading only
 * the status and headers, never the audio. Blocking; call it off the main thread.
 *
 * - reachable: the server answered 2xx (redirects are followed); [ProbeResult.code] is the
 *   status, 0 when no answer came at all, and then [ProbeResult.error] says why.
 * - codec from the Content-Type ("mp3", "aac", "ogg", "opus", "flac"), else from the URL's
 *   extension, else "mp3".
 * - recordable when the answer carries `icy-metaint` > 0, since the recorder splits tracks on
 *   the ICY titles that come at that interval.
 * - icyName: the `icy-name` header, decoded like ICY titles ([decodeIcy]); blank gives null.
 * - isHls by an HLS playlist Content-Type or a `.m3u8` path; HLS segments carry no ICY titles.
 */
fun probeStream(url: String): ProbeResult {
    val u = url.trim()
    val parsed = runCatching { URL(u) }.getOrNull()
    if (parsed == null || parsed.protocol !in setOf("http", "https") || parsed.host.isNullOrEmpty()) {
        return ProbeResult(false, 0, "mp3", false, null, false, error = "not an http(s) URL")
    }
    return try {
        val c = parsed.openConnection() as HttpURLConnection
        try {
            c.requestMethod = "GET"
            c.connectTimeout = CONNECT_MS
            c.readTimeout = READ_MS
            c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", Http.userAgent)
            c.setRequestProperty("Icy-MetaData", "1")
            val code = c.responseCode
            val type = c.contentType.orEmpty().substringBefore(';').trim().lowercase()
            val path = (c.url ?: parsed).path.lowercase()
            val hls = type in HLS_TYPES || path.endsWith(".m3u8")
            val metaint = c.getHeaderField("icy-metaint")?.trim()?.toIntOrNull() ?: 0
            val name = c.getHeaderField("icy-name")
                // The header arrives as ISO-8859-1 chars; back to bytes so UTF-8/cp1251 names decode.
                ?.let { decodeIcy(it.toByteArray(Charsets.ISO_8859_1)).trim() }
                ?.takeIf { it.isNotEmpty() }
            ProbeResult(
                reachable = code in 200..299,
                code = code,
                codec = codecOf(type, path, hls),
                recordable = code in 200..299 && !hls && metaint > 0,
                icyName = name,
                isHls = hls,
                error = if (code in 200..299) null else "HTTP $code",
            )
        } finally {
            // The body of a live stream never ends, so the socket is dropped rather than drained.
            c.disconnect()
        }
    } catch (e: Exception) {
        ProbeResult(false, 0, "mp3", false, null, false, error = e.message ?: e.javaClass.simpleName)
    }
}

/** Codec name from a lower-cased Content-Type (no parameters) and URL path. */
private fun codecOf(type: String, path: String, hls: Boolean): String = when {
    type == "audio/mpeg" || type == "audio/mp3" || type == "audio/mpeg3" -> "mp3"
    "aac" in type || type == "audio/mp4" -> "aac"
    "opus" in type -> "opus"
    "ogg" in type -> "ogg"
    "flac" in type -> "flac"
    // HLS radio carries AAC in its segments; the playlist's own type says nothing of the codec.
    hls -> "aac"
    path.endsWith(".aac") || path.endsWith(".m4a") -> "aac"
    path.endsWith(".ogg") || path.endsWith(".oga") -> "ogg"
    path.endsWith(".opus") -> "opus"
    path.endsWith(".flac") -> "flac"
    else -> "mp3"
}

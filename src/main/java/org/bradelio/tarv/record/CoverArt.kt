package org.bradelio.tarv.record

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.bradelio.tarv.net.Http
import org.json.JSONObject

/**
 * Cover-art lookup for a track title, on the iTunes Search API (`<base>/search?term=..&entity=song`).
 * The base URL is the system property `tarv.coverart.base`, by default the real service.
 */
object CoverArt {
    /** The best song found; [coverUrl] is null when that song has no artwork. */
    class Match(val coverUrl: String?)

    private const val MAX_BYTES = 4 shl 20 // a cover larger than 4 MiB is not an image we want

    private val base: String
        get() = (System.getProperty("tarv.coverart.base") ?: "https://itunes.apple.com").trimEnd('/')

    /** The first song matching "artist title", or null when the search fails or finds nothing. */
    fun lookup(artist: String, title: String): Match? {
        val term = URLEncoder.encode("$artist $title".trim(), "UTF-8")
        val r = Http.request("GET", "$base/search?term=$term&entity=song&limit=1") ?: return null
        if (!r.ok) return null
        val song = runCatching { JSONObject(r.body).optJSONArray("results")?.optJSONObject(0) }
            .getOrNull() ?: return null
        // artworkUrl100 names a 100 px rendition; the service serves 600 px under the same path.
        val art = song.optString("artworkUrl100").takeIf { it.isNotBlank() }
        return Match(art?.replace("/100x100bb.", "/600x600bb."))
    }

    /** The bytes at [url], or null on any failure, a non-2xx status or an oversized body. */
    fun download(url: String): ByteArray? = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 8_000
            c.readTimeout = 15_000
            c.setRequestProperty("User-Agent", Http.userAgent)
            if (c.responseCode !in 200..299) return@runCatching null
            c.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    if (out.size() > MAX_BYTES) return@runCatching null
                }
                out.toByteArray().takeIf { it.isNotEmpty() }
            }
        } finally {
            c.disconnect()
        }
    }.getOrNull()
}

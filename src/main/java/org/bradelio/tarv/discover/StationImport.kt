package org.bradelio.tarv.discover

import org.json.JSONObject
import org.bradelio.tarv.model.RadioStation

/** Convert an ImportedStation to a local RadioStation, preferring any probe
 *  results (codec + recordable) that are given. */
fun ImportedStation.toRadioStation(probedCodec: String? = null, probedRecordable: Boolean? = null): RadioStation =
    RadioStation(
        name = name,
        url = url,
        codec = probedCodec ?: codec ?: "mp3",
        genre = genre,
        favicon = favicon,
        uuid = uuid,
        recordable = probedRecordable ?: recordable ?: true,
    )

/**
 * Parse a station watchlist file. Two shapes:
 *   - NDJSON: first line a `_meta` envelope, then one JSON object per station.
 *   - A plain .m3u/.m3u8 playlist.
 *
 * Returns null if `text` is recognisably neither.
 */
fun parseStationsFile(text: String): List<ImportedStation>? = when {
    // A byte-order mark (files saved by Windows tools) is not whitespace, so drop it first.
    text.startsWith('\uFEFF') -> parseStationsFile(text.substring(1))
    // The format is chosen from the first non-whitespace text. A null result means unrecognised,
    // while an empty list means recognised but with no stations.
    text.trimStart().startsWith("{") -> parseNdjson(text)
    text.trimStart().startsWith("#EXTM3U") || text.trimStart().startsWith("#EXTINF") ->
        parseM3u(text)
    else -> null
}

private fun parseNdjson(text: String): List<ImportedStation>? {
    val lines = text.lineSequence().filter { it.isNotBlank() }.iterator()
    if (!lines.hasNext()) return null
    // The first non-blank line must be a JSON object holding a `_meta` object with the expected
    // dataset, or the whole file is rejected.
    val meta = runCatching { JSONObject(lines.next()) }.getOrNull()
        ?.optJSONObject("_meta") ?: return null
    if (meta.optString("dataset") != "tarv-rippable-stations") return null

    val out = mutableListOf<ImportedStation>()
    while (lines.hasNext()) {
        // Malformed lines, and entries without a name or stream_url, are skipped without failing
        // the import.
        val o = runCatching { JSONObject(lines.next()) }.getOrNull() ?: continue
        val name = o.optString("name")
        val url = o.optString("stream_url")
        if (name.isEmpty() || url.isEmpty()) continue
        // The genre is the first station_genres entry, else the first song_genres object's
        // "genre"; empty strings count as absent.
        val genre = o.optJSONArray("station_genres")?.optString(0)?.ifEmpty { null }
            ?: o.optJSONArray("song_genres")?.optJSONObject(0)?.optString("genre")?.ifEmpty { null }
        out += ImportedStation(
            name = name,
            url = url,
            codec = o.optString("codec").ifEmpty { null },
            favicon = o.optString("favicon").ifEmpty { null },
            genre = genre,
            uuid = o.optString("uuid").ifEmpty { null },
            recordable = if (o.has("splittable")) o.optBoolean("splittable") else null,
        )
    }
    return out
}

// #EXTINF:<duration>,<name>\n<url> — the name follows the first comma and the URL
// is the next non-blank, non-tag line containing "://".
private fun parseM3u(text: String): List<ImportedStation> {
    val out = mutableListOf<ImportedStation>()
    var pendingName: String? = null
    for (raw in text.lineSequence()) {
        val line = raw.trim()
        when {
            // Without a comma the name is null and the URL is used as the name.
            line.startsWith("#EXTINF", true) -> pendingName =
                line.substringAfter(",", "").trim().ifEmpty { null }
            line.isNotEmpty() && !line.startsWith("#") && line.contains("://") -> {
                out += ImportedStation(name = pendingName ?: line, url = line, codec = null)
                // A name labels only the next URL.
                pendingName = null
            }
        }
    }
    return out
}

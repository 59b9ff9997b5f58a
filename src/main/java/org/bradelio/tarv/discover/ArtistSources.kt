package org.bradelio.tarv.discover

/**
 * Pure helpers that derive ranked artist lists from raw strings.
 */

/** Artist names ranked by how often they occur, most frequent first (track-count as the proxy).
 *  Blank names and "unknown" are skipped; names are grouped case-insensitively. */
fun topArtists(artists: List<String>, max: Int = 20): List<String> =
    artists
        .mapNotNull { it.trim().takeIf(String::isNotEmpty)?.takeUnless { a -> a.equals("unknown", ignoreCase = true) } }
        .groupBy { it.lowercase() }
        .mapValues { (_, raws) -> raws.first() to raws.size }
        .values
        .sortedByDescending { (_, count) -> count }
        .take(max)
        .map { (name, _) -> name }

/**
 * Parses a playlist CSV and returns the top [max] artists by track count. Handles quoted fields
 * (artist names with commas) and finds the "Artist" or "Artist Name" column via the header row.
 * Text without that header falls back to the leading "Artist - Title" part of each line.
 * Keeps the casing of the first occurrence of each name.
 */
fun artistsFromPlaylistText(text: String, max: Int = 20): List<String> {
    // Lines are trimmed and blanks dropped before counting; at most 5000 are parsed. A leading
    // byte-order mark (CSV saved by spreadsheets) would otherwise hide an "Artist" first column.
    val lines = text.removePrefix("\uFEFF").lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.take(5000).toList()
    if (lines.isEmpty()) return emptyList()

    val header = splitCsvLine(lines.first())
    val artistCol = header.indexOfFirst { it.equals("artist", ignoreCase = true) || it.equals("artist name", ignoreCase = true) }

    // A header with a single column never counts as CSV, so a lone "Artist" line goes to the text
    // path.
    val artists = if (artistCol >= 0 && header.size >= 2) {
        // Rows too short to reach the artist column are dropped.
        lines.drop(1).mapNotNull { splitCsvLine(it).getOrNull(artistCol) }
    } else {
        // No artist column: take the artist half of "Artist - Title" lines, skip obvious non-track lines.
        lines.filterNot { it.startsWith("#") || it.contains("://") || it.startsWith("/") }
            .map { if (it.contains(" - ")) it.substringBefore(" - ") else it }
    }
    // Ties keep first-appearance order: groupBy preserves insertion order and the sort is stable.
    return topArtists(artists, max)
}

/** Minimal RFC-4180-ish split: honors double quotes and ""-escapes, fields trimmed of whitespace. */
fun splitCsvLine(line: String): List<String> {
    val fields = ArrayList<String>()
    val sb = StringBuilder()
    var inQuotes = false
    var i = 0
    while (i < line.length) {
        val c = line[i]
        when {
            // A doubled quote is a literal quote only inside quotes; outside, each one just
            // toggles quoting.
            c == '"' && inQuotes && i + 1 < line.length && line[i + 1] == '"' -> { sb.append('"'); i++ }
            // An unclosed quote makes the rest of the line one field.
            c == '"' -> inQuotes = !inQuotes
            c == ',' && !inQuotes -> { fields.add(sb.toString().trim()); sb.clear() }
            else -> sb.append(c)
        }
        i++
    }
    // The last field is always added: "" gives [""], "a," gives ["a", ""], "\"x, y\",z" gives ["x,
    // y", "z"].
    fields.add(sb.toString().trim())
    return fields
}

package org.bradelio.tarv.record

import java.text.Normalizer

// --- Artist/Title parsing and normalization -----------------------------

// Domain pattern used to spot station/advertising tails in titles.
private val DOMAIN = "[a-z0-9-]+\\.(?:com|net|fm|de|ru|org|io|tv|co|uk|info|biz)"

// Advertising signals; a title matching any of them is not a track.
private val AD_RE = Regex(
    listOf(
        "https?://",
        "www\\.",
        "\\b[a-z0-9-]+\\.(com|net|fm|de|ru|org|io|tv|co|uk|info|biz)\\b",
        "\\badvert",
        "\\brekl",
        "\\bреклам",
        "\\bjingle\\b",
        "\\bcommercial\\b",
        "tune\\s?in",
        "now playing on",
        "powered by",
        "all about \\w+ from",
    ).joinToString("|"), RegexOption.IGNORE_CASE
)

/**
 * Applied before NFKD, so these dashes, quotes and spaces reach plain ASCII rather than '?'.
 */
private val FOLD: Map<Char, String> = mapOf(
    '—' to "-", '–' to "-", '−' to "-",
    '‘' to "'", '’' to "'", '´' to "'",
    '“' to "\"", '”' to "\"", '«' to "\"", '»' to "\"",
    '…' to "...",
    '·' to "-", '•' to "-",
    '\u00a0' to " ",
)

/** True if the char is a Unicode combining/non-spacing/enclosing mark. */
private fun isCombining(c: Char): Boolean {
    val t = Character.getType(c)
    return t == Character.NON_SPACING_MARK.toInt() ||
        t == Character.COMBINING_SPACING_MARK.toInt() ||
        t == Character.ENCLOSING_MARK.toInt()
}

/** Fold typographic punctuation/dashes to ASCII and strip to printable ASCII. */
fun asciiFold(s: String?): String {
    // A null input gives "" and an empty one is returned as is.
    if (s.isNullOrEmpty()) return s ?: ""
    val sb = StringBuilder(s.length)
    for (ch in s) sb.append(FOLD[ch] ?: ch.toString())
    val nfkd = Normalizer.normalize(sb, Normalizer.Form.NFKD)
    val sb2 = StringBuilder()
    for (ch in nfkd) {
        if (!isCombining(ch)) sb2.append(ch)
    }
    val stripped = sb2.toString()
    val out = StringBuilder()
    // NFKD splits accented letters into base plus mark, so "Café" becomes "Cafe"; any char still
    // outside printable ASCII, such as Cyrillic, becomes '?'.
    for (ch in stripped) out.append(if (ch.code in 0x20..0x7e) ch else '?')
    return out.toString().trim()
}

/**
 * Strip a trailing bracketed ([…] or (…)) advertising segment. Only removes
 * brackets containing a domain, so "(Remastered)" is preserved.
 */
fun cleanTitle(raw: String): String {
    var t = raw.trim()
    val trailing = Regex(
        "\\s*[\\(\\[][^)\\]]*$DOMAIN[^)\\]]*[\\)\\]]\\s*$", RegexOption.IGNORE_CASE
    )
    t = trailing.replace(t, "")
    // Strip an appended " - domain" / " | domain" tail.
    val dom = Regex(DOMAIN, RegexOption.IGNORE_CASE)
    val sep = Regex("\\s[-—|]\\s")
    for (m in sep.findAll(t).toList().asReversed()) {
        // Cuts at the latest separator whose remainder holds a domain, dropping everything after
        // it, so an "artist - song - domain" title keeps its song.
        if (dom.containsMatchIn(t.substring(m.range.last + 1))) {
            t = t.substring(0, m.range.first)
            break
        }
    }
    return t.trim()
}

/** Single-source artist/title parse; null if the title is not a track line. */
fun parseArtistTitle(raw: String?): Pair<String, String>? {
    if (raw.isNullOrEmpty()) return null
    val t = cleanTitle(raw)
    // Titles are kept only at 5 to 200 chars, and the ad check runs after cleaning.
    if (t.length < 5 || t.length >= 201 || AD_RE.containsMatchIn(t)) return null

    val left: String
    val right: String
    if (t.contains(" - ") || t.contains(" — ")) {
        // Limit 2 splits on the first separator only: "A - B - C" gives "A" and "B - C".
        val parts = t.split(Regex("\\s[-—]\\s"), 2)
        if (parts.size < 2) return null
        left = parts[0].trim(); right = parts[1].trim()
    } else if (Regex("\\sby\\s", RegexOption.IGNORE_CASE).containsMatchIn(t)) {
        // Title by Artist: split on the LAST " by " so a title containing
        // "by" ("Living by the Letter") keeps it on the title side.
        val parts = t.split(Regex("\\sby\\s", RegexOption.IGNORE_CASE))
        // "Living by the Letter by X" gives ("X", "Living by the Letter").
        left = parts.last().trim()
        right = parts.dropLast(1).joinToString(" by ").trim()
    } else return null
    // A blank side, as in "by X", is not a track.
    if (left.isEmpty() || right.isEmpty()) return null
    return left to right
}

/** Robust match key (NFKD, lowercase, bracket content removed, punctuation to
 *  spaces). Parsed (artist,title) when available, so the same track from any
 *  station/tag separator keys identically. */
fun normTitle(title: String?): String {
    // Joining the parsed pair drops the separator, so "A — B" and "A - B" both key as "a b".
    val pt = parseArtistTitle(title)
    val text = if (pt != null) "${pt.first} ${pt.second}" else (title ?: "")
    val nfkd = Normalizer.normalize(text, Normalizer.Form.NFKD)
    val folded = buildString {
        for (ch in nfkd) if (!isCombining(ch)) append(ch)
    }
    // Bracket text is removed before punctuation, so "Song (Live)" keys as "song".
    return folded.lowercase()
        .replace(Regex("\\(.*?\\)|\\[.*?\\]"), " ")
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
}

fun isTrack(title: String?): Boolean = parseArtistTitle(title) != null

private fun normWords(s: String?): String {
    val t = (s ?: "").lowercase()
    // Only digits and Latin or Cyrillic letters survive; anything else becomes a space.
    return t.replace(Regex("[^0-9a-zа-яё]+"), " ").replace(Regex("\\s+"), " ").trim()
}

/** Title is the station's own name/tagline (a jingle period, not a track). */
fun looksLikeStationId(title: String, station: String): Boolean {
    val s = normWords(station)
    val t = normWords(title)
    if (s.isEmpty() || t.isEmpty() || t.length < 3) return false
    if (s.contains(t) || t.contains(s)) return true
    val st = t.split(" ").toSet()
    val ss = s.split(" ").toSet()
    // A one-word title matches only through the substring test above.
    if (st.size < 2) return false
    // At least 80% of the title's distinct words must occur in the station name; 4 of 5 passes.
    return st.intersect(ss).size.toDouble() / st.size >= 0.80
}

/** Sanitize one display-name segment. */
fun safeName(s: String?, maxlen: Int = 120): String {
    var t = (s ?: "").replace(Regex("[/\\\\\\x00-\\x1f]"), "_")
    t = t.trim().replace(Regex("\\s+"), " ").take(maxlen)
    // Trimming after truncation keeps a cut from ending in dots or spaces.
    val end = t.trimEnd('.', ' ')
    return end.ifEmpty { "unknown" }
}

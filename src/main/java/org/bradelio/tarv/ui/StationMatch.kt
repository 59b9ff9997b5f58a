package org.bradelio.tarv.ui

import org.bradelio.tarv.model.RadioStation

// Tokens too common in station names to tell one station from another
val STATION_NOISE = setOf(
    "radio", "somafm", "fm", "the", "station", "online", "hd",
    "stream", "www", "com", "net", "main", "global", "mix",
    "радио", "гусь",
)

/**
 * Punctuation, underscores and spaces all become one separator, so "Groove_Salad" splits into two
 * words.
 */
private val NON_ALNUM = Regex("[^\\p{L}\\p{N}]+")
private val BITRATE_TOKEN = Regex("\\d+k?") // "96k", "128"

// Significant lowercase words of a name: at least three characters,
// neither noise nor a bitrate
fun stationTokens(s: String): Set<String> =
    s.lowercase()
        .replace(NON_ALNUM, " ")
        .trim()
        .split(" ")
        .filter {
            // A blank or separator-only name leaves just "", which this length check drops.
            it.length >= 3 &&
                it !in STATION_NOISE &&
                !BITRATE_TOKEN.matches(it)
        }
        .toSet()

// Looser than == but stricter than contains: some significant token
// of the station's name has to be among the album string's tokens
private fun ownsByName(album: String, stationName: String): Boolean {
    val stokens = stationTokens(stationName)
    // A station whose name is nothing but noise ("My Radio") yields
    // no tokens; fall back to whole-name equality, never containment
    if (stokens.isEmpty()) return album.equals(stationName, true)
    val atokens = stationTokens(album)
    // For example, album "Groove Salad 128k" gives {groove, salad}. It matches station "SomaFM
    // Groove Salad".
    return stokens.any { it in atokens }
}

// A station also owns album strings that match one of its aliases
fun stationOwns(
    album: String,
    stationName: String,
    aliases: List<String> = emptyList(),
): Boolean = ownsByName(album, stationName) ||
    aliases.any { ownsByName(album, it) }

// The first station that owns the album string, if any
fun ownerOf(
    album: String,
    stations: List<RadioStation>,
): RadioStation? = stations.firstOrNull {
    // Stations are checked in list order, so when two stations share a token the earlier one wins.
    stationOwns(album, it.name, it.aliases)
}

package org.bradelio.tarv.discover

/**
 * One suggested radio station, with the reason it was suggested and the
 * artists it matched.
 */
data class Suggestion(
    val uuid: String,
    val name: String,
    val streamUrl: String?,
    val codec: String?,
    val country: String?,
    val favicon: String?,
    val tags: String?,
    val splittable: Boolean?,
    val needsProxy: Boolean,
    val reason: String?,
    val matchedArtists: List<String> = emptyList(),
    val variants: Int = 1,
)

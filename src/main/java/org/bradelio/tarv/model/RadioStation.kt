package org.bradelio.tarv.model

/**
 * One radio station: its stream URL and codec, plus optional genre, logo and
 * station uuid. [aliases] lists other ids merged into this station.
 */
data class RadioStation(
    val name: String,
    val url: String,
    val codec: String,          // e.g. aac / mp3
    val genre: String? = null,
    val favicon: String? = null,
    val uuid: String? = null,
    val recordable: Boolean = true,
    val aliases: List<String> = emptyList(),
)

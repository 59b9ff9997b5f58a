package org.bradelio.tarv.discover

/**
 * A station read from an imported watchlist — only the fields the app needs
 * to seed a RadioStation + library row.
 */
data class ImportedStation(
    val name: String,
    val url: String,
    val codec: String?,
    val favicon: String? = null,
    val genre: String? = null,
    val uuid: String? = null,
    /** Whether the stream can be recorded. Absent → assume true. */
    val recordable: Boolean? = null,
)

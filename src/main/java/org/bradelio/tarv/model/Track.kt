package org.bradelio.tarv.model

// Extra key that carries a track's raw artist tag.
const val EXTRA_RAW_ARTIST = "tarv.raw_artist"

/**
 * One saved track of the library (a MediaStore row under Music/TARV/). [station] is the album tag
 * the recorder writes; [uri] is the row's content URI, which is what playing it needs.
 */
data class Track(
    val id: Long,
    val uri: android.net.Uri,
    val artist: String,
    val title: String,
    val station: String,
    val durationMs: Long = 0L,
)

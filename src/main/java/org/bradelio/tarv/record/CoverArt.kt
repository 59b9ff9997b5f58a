package org.bradelio.tarv.record

/** Cover-art lookup for a track title. Declaration only; the playback issue gives it behaviour. */
object CoverArt {
    class Match(val coverUrl: String?)

    fun lookup(artist: String, title: String): Match? = null

    fun download(url: String): ByteArray? = null
}

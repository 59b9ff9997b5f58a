package org.bradelio.tarv.scrobble

// One persisted unit of scrobble work. The queue holds BOTH scrobbles and love-sync items, so
// one durable FIFO drains them together in stable order. Persisted one JSON object per line.
sealed class QueueEntry {
    /** A finished play (see Listen). */
    data class Listened(val listen: Listen) : QueueEntry()
    /** A pending feedback sync with [score] (1 = love by default). */
    data class Loved(
        val artist: String,
        val title: String,
        /** recording_msid from now-playing, if known. */
        val msid: String?,
        /** The score to sync. */
        val score: Int = 1,
    ) : QueueEntry()
}

package org.bradelio.tarv.net.icy

/** What [IcyStream.next] reads: a chunk of audio, or a metadata block's title. */
sealed class IcyEvent {
    /** The first [n] bytes of [buf] are audio; [buf] is reused by the next read. */
    class Audio(val buf: ByteArray, val n: Int) : IcyEvent()
    class Title(val title: String?) : IcyEvent()
}

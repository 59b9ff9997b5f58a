package org.bradelio.tarv.net.icy

import java.io.EOFException
import java.io.InputStream

/**
 * Потоковый парсер ICY (SHOUTcast): чередует аудио-чанки размером [metaint]
 * и заголовки метаданных.
 *
 * Чистая логика, без Android: [input] — произвольный [InputStream].
 */
class IcyStream(private val input: InputStream, private val metaint: Int) {
    init {
        require(metaint > 0) { "metaint должен быть > 0 (поток без меток треков бесполезен для записи)" }
    }

    private var remaining = metaint
    private val audioBuf = ByteArray(32 * 1024)

    /** Следующее событие потока. */
    fun next(): IcyEvent {
        if (remaining > 0) {
            val want = minOf(remaining, audioBuf.size)
            val n = input.read(audioBuf, 0, want)
            if (n <= 0) throw EOFException("обрыв потока")
            remaining -= n
            // The event shares audioBuf, so the next call overwrites its bytes.
            return IcyEvent.Audio(audioBuf, n)
        }
        val lenByte = input.read()
        if (lenByte < 0) throw EOFException("обрыв потока")
        remaining = metaint
        // The length byte counts 16-byte units: 0x02 means a 32-byte block, so a block holds at
        // most 255 * 16 = 4080 bytes.
        val blockLen = (lenByte and 0xFF) * 16
        // A zero length byte means no metadata this round, so the next audio chunk follows.
        if (blockLen == 0) return next()
        val block = ByteArray(blockLen)
        readFully(input, block)
        return IcyEvent.Title(parseTitle(decodeIcy(block)))
    }
}

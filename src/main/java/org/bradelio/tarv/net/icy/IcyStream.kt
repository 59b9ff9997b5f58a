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

/**
 * The lazy match ends only at `';` followed by a tag, NUL padding or end of text, so an inner `';`
 * stays in the title.
 */
private val TITLE_RE = Regex("""StreamTitle='(.*?)';(?=[A-Za-z]+=|\x00|\s*$)""", RegexOption.DOT_MATCHES_ALL)

/** Читает ровно [dst].size байт; EOF до набора — исключение. */
internal fun readFully(input: InputStream, dst: ByteArray) {
    var off = 0
    while (off < dst.size) {
        // read may return fewer bytes than asked, so loop until the block is full.
        val n = input.read(dst, off, dst.size - off)
        if (n < 0) throw EOFException("обрыв потока")
        off += n
    }
}

/**
 * Вытаскивает значение `StreamTitle='...'`. ICY-блоки дополнены NUL до
 * 16-байтной сетки, поэтому лишние `\0` срезаются. Match-граница
 * - это либо следующий тег (`[A-Za-z]+=`), либо NUL-паддинг, либо конец блока
 * (возможно после пробелов) - так подавляется коллизия с `'`, попавшей
 * внутрь значения (напр. `Rock'; Roll`), поскольку после `';` там следует
 * пробел, а не тег/падинг. Префиксы тегов — только латиница ([A-Za-z]).
 */
fun parseTitle(text: String): String? {
    val raw = TITLE_RE.find(text)?.groupValues?.get(1)?.trim()?.trim('\u0000') ?: return null
    // Бывает, что тайтл записан в UTF-16 с BOM.
    // Если в начале остался маркер — перекодируем ISO-8859-1 байты обратно в UTF-16.
    var s = raw
    // ÿþ and þÿ are the UTF-16 byte-order marks FF FE and FE FF read as ISO-8859-1, so encoding
    // back restores those bytes.
    if (s.startsWith("ÿþ") || s.startsWith("þÿ")) {
        // If conversion fails, the text stays as it was.
        runCatching { s = s.toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_16).trim('\u0000') }
    }
    return s.trim().takeIf { it.isNotEmpty() }
}

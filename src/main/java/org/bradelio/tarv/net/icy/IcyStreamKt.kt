@file:JvmName("IcyStreamKt")

package org.bradelio.tarv.net.icy

import java.io.EOFException
import java.io.InputStream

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

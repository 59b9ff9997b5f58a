package org.bradelio.tarv.net.icy

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

private val CP1251 = Charset.forName("windows-1251")

/**
 * UTF-8 если валиден, иначе эвристика: серия из 3+ байтов 0x80-0xFF подряд → windows-1251 (кириллица),
 * иначе ISO-8859-1.
 */
fun decodeIcy(b: ByteArray): String {
    if (b.isEmpty()) return ""
    // 1. Строгий UTF-8.
    val strict = StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
    try {
        return strict.decode(ByteBuffer.wrap(b)).toString()
    } catch (_: Exception) {
        // не UTF-8 - идём дальше
    }
    // 2. Самая длинная серия высоких байтов (0x80-0xFF).
    val runLen = b.fold(0 to 0) { (best, cur), v ->
        if (v.toInt() and 0x80 != 0) maxOf(best, cur + 1) to cur + 1
        else best to 0
    }.first
    // 3. Серия высоких байтов >= 3 → windows-1251, иначе → ISO-8859-1.
    val charset = if (runLen >= 3) CP1251 else Charsets.ISO_8859_1
    return String(b, charset)
}

/** decodeIcy + разбор StreamTitle. */
fun icyTitleFromRaw(raw: ByteArray): String? = parseTitle(decodeIcy(raw))

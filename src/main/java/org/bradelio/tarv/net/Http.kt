package org.bradelio.tarv.net

import java.net.HttpURLConnection
import java.net.URL

/**
 * Plain HTTP on HttpURLConnection for the JSON APIs (collector, ListenBrainz). [request] gives null
 * when no connection could be made; any answer, an error status too, is a [Response].
 */
object Http {
    private const val CONNECT_MS = 8_000
    private const val READ_MS = 15_000

    @Volatile
    var userAgent: String = "TARV-App"
        private set

    fun setUserAgent(ua: String) { userAgent = ua }

    class Response(val code: Int, val body: String, private val headers: Map<String, List<String>>) {
        val ok: Boolean get() = code in 200..299

        /** First value of a header, its name matched without regard to case. */
        fun header(name: String): String? =
            headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
    }

    fun request(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
    ): Response? = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = CONNECT_MS
            c.readTimeout = READ_MS
            c.setRequestProperty("User-Agent", userAgent)
            c.setRequestProperty("Accept", "application/json")
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { it.write(body) }
            }
            val code = c.responseCode
            val text = (if (code >= 400) c.errorStream else c.inputStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            Response(code, text, c.headerFields.filterKeys { it != null })
        } finally {
            c.disconnect()
        }
    }.getOrNull()
}

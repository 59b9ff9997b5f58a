package org.bradelio.tarv.sync

private const val ROOT = "Music/TARV/"
private val FAT_ILLEGAL = Regex("[\\x00-\\x1F\"*/:<>?\\\\|]")

/** One path component made filesystem-safe: matches of [FAT_ILLEGAL] become '_';
 *  an empty result becomes "_". */
fun fatSafe(component: String): String =
    component.replace(FAT_ILLEGAL, "_").trimEnd('.', ' ').ifEmpty { "_" }

fun fatSafeKey(k: String): String = k.split('/').joinToString("/") { fatSafe(it) }

/**
 * Key = "album/displayName" under Music/TARV, with a leading "radio/" stripped.
 * Returns null for hidden files and for files not exactly one folder deep.
 */
fun keyOf(relativePath: String, displayName: String): String? {
    if (displayName.isEmpty() || displayName.startsWith(".")) return null
    var rest = relativePath.trim().removeSuffix("/")
    if (!"$rest/".startsWith(ROOT)) return null   // only under Music/TARV
    rest = rest.removePrefix(ROOT.removeSuffix("/")).removePrefix("/")
    rest = when {
        rest.startsWith("radio/") -> rest.removePrefix("radio/")
        rest == "radio" -> return null
        else -> rest
    }
    if (rest.isEmpty() || rest.contains('/')) return null               // no file at TARV root / no nested folders
    return "$rest/$displayName"
}

/** Split the stable key into (album, filename). */
fun splitKey(k: String): Pair<String, String>? {
    val parts = k.split('/')
    return if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) parts[0] to parts[1] else null
}

fun mimeFor(name: String): String? = when {
    name.endsWith(".mp3", true) -> "audio/mpeg"
    name.endsWith(".m4a", true) -> "audio/mp4"
    else -> null
}

/** True when the key's file name is cover.jpg. */
fun isCoverKey(k: String): Boolean = k.substringAfterLast('/').equals("cover.jpg", true)

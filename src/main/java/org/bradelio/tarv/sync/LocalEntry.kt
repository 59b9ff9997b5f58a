package org.bradelio.tarv.sync

/**
 * Один файл локальной коллекции.
 */
data class LocalEntry(
    val k: String,
    val id: Long,
    val size: Long,
    val mtime: Long,
    val ownedByApp: Boolean,
)

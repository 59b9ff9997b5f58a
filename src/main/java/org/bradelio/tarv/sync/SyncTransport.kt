package org.bradelio.tarv.sync

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/**
 * A destination the library can be replicated to.
 * A tombstone is the only delete.
 */
interface SyncTransport : Closeable {
    /** Human label for UI/logs. */
    val label: String

    /** Open/authenticate the destination. False = unreachable/denied. */
    fun connect(): Boolean

    /** Inventory of what the destination holds. */
    fun manifest(): SyncManifest?

    /** Store [size] bytes from [source] under [k]. onProgress reports bytes
     * sent. STORED = newly written; EXISTS = already present;
     * FAILED = transport/integrity error. */
    fun put(k: String, size: Long, mtime: Long, source: InputStream, onProgress: (Long) -> Unit): PutResult

    /** Fetch [k]'s bytes into [sink]; true on success. */
    fun get(k: String, sink: OutputStream, onProgress: (Long) -> Unit): Boolean

    /** Record a deletion for [k] (tombstone). */
    fun tombstone(k: String, d: String): Boolean

    /**
     * FAILED is the only outcome where the bytes may not be at the destination.
     */
    enum class PutResult { STORED, EXISTS, FAILED }

    /**
     * Redeclared without a body, so every transport must implement close; use {} can then release
     * it.
     */
    override fun close()
}

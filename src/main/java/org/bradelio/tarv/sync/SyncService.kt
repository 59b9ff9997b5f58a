package org.bradelio.tarv.sync

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.bradelio.tarv.discover.CollectorAccount

/**
 * Runs one library sync at a time, over the LAN ([LanHttpTransport]) or the relay
 * ([RelayWsTransport]), through a [SyncEngine]. Each finished pass is recorded with
 * [SyncSettings.recordResult]: the summary ("↓1 ↑2") or "✗ " and the reason.
 */
object SyncService {
    @Volatile
    var running: Boolean = false
        private set

    private val gate = Mutex()
    private val _state = MutableStateFlow(SyncEngine.State())

    /** The running (or last) pass's phase and progress, for the sync panel. */
    val state: StateFlow<SyncEngine.State> = _state

    /** Syncs with the PC server at [host]:[port]. False when busy or when the pass failed. */
    suspend fun syncLan(context: Context, host: String, port: Int): Boolean =
        run(context) { LanHttpTransport(host, port) }

    /** Syncs through the relay at [url] with the collector account's token. */
    suspend fun syncRelay(context: Context, url: String): Boolean {
        CollectorAccount.init(context.applicationContext)
        val token = CollectorAccount.token.value
        if (token.isBlank()) {
            SyncSettings.recordResult(context, "✗ relay: collector not linked")
            return false
        }
        return run(context) { RelayWsTransport(token, url) }
    }

    private suspend fun run(context: Context, transport: () -> SyncTransport): Boolean {
        // A second caller gets false at once instead of queueing behind the running pass.
        if (!gate.tryLock()) return false
        running = true
        val app = context.applicationContext
        try {
            return withContext(Dispatchers.IO) {
                val engine = SyncEngine(app, playbackTrashGuard = { PlaybackQueueGuard.removeFromQueue(app, it) })
                val result = coroutineScope {
                    // Mirrors the engine's progress until the pass ends.
                    val mirror = launch { engine.state.collect { _state.value = it } }
                    // A transport that throws (a malformed relay URL) fails the pass like any other error.
                    try { runCatching { engine.run(transport()) } } finally { mirror.cancel() }
                }
                _state.value = engine.state.value
                val summary = result.getOrNull()
                val reason = (engine.state.value.phase as? SyncEngine.Phase.Failed)?.reason
                    ?: result.exceptionOrNull()?.message ?: "sync already running"
                SyncSettings.recordResult(app, summary?.toString() ?: "✗ $reason")
                summary != null
            }
        } finally {
            running = false
            gate.unlock()
        }
    }
}

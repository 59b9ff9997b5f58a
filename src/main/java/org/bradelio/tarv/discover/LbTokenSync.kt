package org.bradelio.tarv.discover

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.bradelio.tarv.scrobble.ListenBrainzClient
import org.bradelio.tarv.scrobble.ScrobbleSettings

/**
 * Pulls the ListenBrainz **user token** from the collector and connects
 * scrobbling automatically.
 */
object LbTokenSync {

    private var appCtx: Context? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val lock = Mutex()
    private var started = false

    /** Safe to call more than once; only the first call does anything. */
    fun start(ctx: Context) {
        // This check-and-set is not synchronised, so it assumes start is called from a single
        // thread.
        if (started) return
        started = true
        appCtx = ctx.applicationContext

        CollectorAccount.init(appCtx!!)
        ScrobbleSettings.init(appCtx!!)

        // Re-sync whenever the collector token appears or changes.
        scope.launch {
            CollectorAccount.token.collect { tok ->
                if (tok.isBlank()) return@collect
                // Syncs run one at a time inside this collector, so a token that changes during
                // the wait is handled on the next emission.
                delay(500L)
                syncOnce(tok)
            }
        }
    }

    private suspend fun syncOnce(tok: String) {
        // Keeps the read of ScrobbleSettings, the check and connect as one step across overlapping
        // calls.
        lock.withLock {
            val ctx = appCtx ?: return
            // A null result leaves scrobbling untouched; it is not treated as a disconnect.
            val (token, username) = CollectorApi.fetchLbToken(tok) ?: return

            val current = ScrobbleSettings.state.value
            // Repeated emissions of the same token do not reconnect an already connected account.
            if (token == current.token && current.connected) return

            // Prefer the collector-stored username; fall back to token
            // validation against the LB API when it wasn't captured.
            val name = username.ifBlank {
                ListenBrainzClient(token, ScrobbleSettings.clientId(ctx))
                    .validateToken()
                    ?: return // token invalid — don't connect garbage
            }

            ScrobbleSettings.connect(token, name)
        }
    }
}

/*
 * Starts syncs automatically and picks where each one goes. `start` launches four collectors on
 * one IO scope, and each of them calls `maybeSync`: a newly found mDNS endpoint, a non-blank
 * account token, growth in the recorder's saved count, and a repeating timer. `maybeSync` runs
 * under a mutex and bails out when auto-sync is off or the sync service is already running.
 * Otherwise it refreshes the relay flag if it is stale, builds an ordered target list with `plan`,
 * and tries the targets in order.
 */
package org.bradelio.tarv.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.bradelio.tarv.discover.CollectorAccount
import org.bradelio.tarv.discover.CollectorApi
import org.bradelio.tarv.record.RecorderService

/**
 * The first timer pass fires 30 × 60 000 = 1 800 000 ms after `start`, and each later pass waits
 * that long again after the previous `maybeSync` returns.
 */
private const val TICK_MIN = 30L          // auto-sync tick interval, minutes
/**
 * Used as `lanMin` for `SyncSettings.autoDue` on the recording trigger, in place of
 * `SyncSettings.LAN_MIN_MIN`.
 */
private const val RECORDED_LAN_MIN = 5   // minutes, for a recorded LAN

object SyncAuto {

    sealed interface Target {
        data class Lan(val host: String, val port: Int) : Target
        data class Relay(val url: String) : Target
    }

    /**
     * A pure function, so it can be tested without Android. If LAN is due, the mDNS endpoint wins
     * over the manual host, and the manual host always gets port 8088. Example: endpoint null,
     * manualHost "nas", lanDue true and all relay conditions true gives [Lan("nas", 8088),
     * Relay(url)]. With lanDue false, no LAN target is added even when an endpoint is known.
     */
    fun plan(
        endpoint: FutroDiscovery.Endpoint?,
        manualHost: String,
        lanDue: Boolean,
        relayEnabled: Boolean,
        relayUrl: String,
        linked: Boolean,
        relayDue: Boolean,
        unmetered: Boolean,
    ): List<Target> = buildList {
        if (lanDue) {
            when {
                endpoint != null -> add(Target.Lan(endpoint.host, endpoint.port))
                manualHost.isNotBlank() -> add(Target.Lan(manualHost, 8088))
            }
        }
            if (relayDue && relayEnabled && linked && unmetered && relayUrl.isNotBlank()) {
            add(Target.Relay(relayUrl))
        }
    }

    /**
     * Makes later calls to `start` return without doing anything, so the collectors are launched
     * only once per process.
     */
    private var started = false
    /**
     * Because of the SupervisorJob, one collector that fails does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises `maybeSync`, so triggers that fire together run one after another, and each run
     * re-reads the settings and the service state.
     */
    private val gate = Mutex()

    fun start(ctx: Context) {
        if (started) return
        started = true
        val app = ctx.applicationContext
        // Both are initialised before the collectors below read their state flows.
        SyncSettings.init(app); CollectorAccount.init(app)

        // A null endpoint is ignored. The 1.5 s delay comes before the sync attempt.
        scope.launch { FutroDiscovery.endpoint.collect { ep -> ep ?: return@collect; delay(1500); maybeSync(app, "mdns") } }

        // The relay flag is refreshed before the sync, so `plan` sees the site's current relay
        // setting for this token.
        scope.launch { CollectorAccount.token.collect { t -> if (t.isBlank()) return@collect; delay(500); refreshFlag(t); maybeSync(app, "token") } }

        scope.launch {
            var prev = -1
            RecorderService.state.collect { st ->
                if (!savedGrew(prev, st.saved)) { prev = st.saved; return@collect }
                prev = st.saved
                delay(20_000)
                maybeSync(app, "recorded", lanMin = RECORDED_LAN_MIN)
            }
        }

        scope.launch { delay(TICK_MIN * 60_000); while (true) { maybeSync(app, "tick"); delay(TICK_MIN * 60_000) } }
    }

    // Walks the plan in order; an unreachable LAN host is skipped, the first attempted target ends the run.
    private suspend fun maybeSync(app: Context, why: String, lanMin: Int = SyncSettings.LAN_MIN_MIN) = gate.withLock {
        if (!SyncSettings.state.value.autoSync) return@withLock
        if (SyncService.running) return@withLock
        val token = CollectorAccount.token.value
        if (token.isNotBlank() && SyncSettings.flagStale()) refreshFlag(token)
        val st = SyncSettings.state.value
        val plan = plan(FutroDiscovery.endpoint.value, st.manualHost, lanDue = SyncSettings.autoDue(minIntervalMin = lanMin),
            relayEnabled = st.relayEnabled, relayUrl = st.relayUrl,
            linked = CollectorAccount.linked, relayDue = SyncSettings.relayDue(), unmetered = unmetered(app))
        // A LAN target whose probe fails falls through to the next target. A probe that succeeds,
        // and any relay target, ends the loop whether or not the sync succeeds. The last-run time
        // is marked only on success.
        for (target in plan) when (target) {
            is Target.Lan -> if (withContext(Dispatchers.IO) { LanHttpTransport.probe(target.host, target.port) }) {
                if (SyncService.syncLan(app, target.host, target.port)) { Log.i(TAG, "$why → LAN ${target.host}:${target.port}"); SyncSettings.markAutoRun() }
                break
            }
            is Target.Relay -> { if (SyncService.syncRelay(app, target.url)) { Log.i(TAG, "$why → relay ${target.url}"); SyncSettings.markRelayRun() }; break }
        }
    }

    private suspend fun refreshFlag(token: String) {
        // A null result from `CollectorApi.syncSettings` returns early and leaves the stored relay
        // flag unchanged.
        val (enabled, url) = withContext(Dispatchers.IO) { CollectorApi.syncSettings(token) } ?: return
        val wasEnabled = SyncSettings.state.value.relayEnabled
        if (enabled != wasEnabled) Log.i(TAG, "премиум-канал ${if (enabled) "включён" else "выключен"} на сайте")
        SyncSettings.setRelayFlag(enabled, url)
    }

    /**
     * The network must be both unmetered and validated. A missing manager, network or capabilities
     * object returns false, which keeps the relay out of the plan.
     */
    private fun unmetered(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    // A negative count means nothing has been seen yet, so the first value never counts as growth.
    fun savedGrew(seen: Int, saved: Int): Boolean = seen >= 0 && saved > seen

    private const val TAG = "TARV/SyncAuto"
}

package org.bradelio.tarv.discover

import android.content.Context
import android.content.SharedPreferences

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.bradelio.tarv.index.MediaStoreIndexer
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.SeedStations
import org.bradelio.tarv.record.safeName
import org.bradelio.tarv.ui.StationStore
import org.bradelio.tarv.ui.stationOwns

/**
 * Three-way sync against [base], the set as of the last sync. An entry present
 * on only one side is copied to the other unless it is in [base]; then it was
 * removed on the other side since the last sync and is deleted here too. Pure.
 */
fun syncPlan(server: Set<String>, local: Set<String>, base: Set<String>): SyncPlan {
    // Each one-sided difference is split by whether it was in base.
    val serverOnly = server - local
    val localOnly = local - server
    // Example: base {a}, server {a,b}, local {c}: b is copied locally, a (removed locally since
    // the last sync) is deleted from the server, and c is pushed.
    return SyncPlan(
        serverOnly.filter { it !in base },
        localOnly.filter { it in base },
        localOnly.filter { it !in base },
        serverOnly.filter { it in base },
    )
}

/**
 * Outside of [bootstrap], drops seed stations the user never touched from
 * [putRemote]; non-seed stations always remain pushable.
 * [seedUuids] = imported seed stations,
 * [touchedUuids] = seeds the user edited/deleted (their real data).
 */
fun filterSeedPush(
    putRemote: List<String>,
    bootstrap: Boolean,
    seedUuids: Set<String>,
    touchedUuids: Set<String>,
): List<String> =
    if (bootstrap) putRemote
    else putRemote.filterNot { it in seedUuids && it !in touchedUuids }

/** Keeps the on-device favorites set aligned with the collector likes for the signed-in
 *  identity. A change of the station list or signing in kicks a reconciliation with the
 *  three-way merge in [syncPlan]. Streams without a collector uuid are resolved by url first;
 *  resolve misses are remembered for the process lifetime. The base snapshot of the synced
 *  state persists in app prefs. No-token = no-op. */
object FavoritesSync {
    private const val KEY = "synced_uuids"
    // Seed urls the user has touched (a matching file in the library or a wanted marker).
    private const val TOUCHED_KEY = "touched_seed_urls"

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val lock = Mutex()
    private var started = false
    private var prefs: SharedPreferences? = null
    private var appCtx: Context? = null
    // In-memory only: urls the collector could not resolve are not asked again in this process.
    private val resolveMiss = mutableSetOf<String>()

    fun start(ctx: Context) {
        if (started) return
        started = true
        appCtx = ctx.applicationContext
        prefs = appCtx!!.getSharedPreferences("tarv", Context.MODE_PRIVATE)
        StationStore.init(appCtx!!)
        CollectorAccount.init(appCtx!!)
        // Every list emission waits 2 s, then syncs. The mutex keeps runs from overlapping.
        scope.launch { StationStore.all.collect { delay(2000); syncOnce() } }
        scope.launch { CollectorAccount.token.collect { if (it.isNotBlank()) { delay(300); syncOnce() } } }
    }

    suspend fun syncOnce() {
        lock.withLock {
            val token = CollectorAccount.token.value
            if (token.isBlank()) return
            // A null result aborts the whole run and leaves the stored base untouched.
            val remote = CollectorApi.likes(token) ?: return
            val remoteByUuid = remote.associateBy { it.uuid }
            // resolve those missing an uuid (only url-known). Misses recorded so we don't re-ask.
            val needUuid = StationStore.all.value.filter { s ->
                val hasKey = !s.uuid.isNullOrBlank() || !s.url.startsWith("http")
                // Non-http urls count as keyed, so they are never sent to resolve.
                !hasKey && s.url.trim() !in resolveMiss
            }
            if (needUuid.isNotEmpty()) {
                val resolved = CollectorApi.resolve(needUuid.map { it.url.trim() })
                // Misses are recorded only when the resolve call itself answered. A null (failed)
                // call leaves every url eligible for the next run.
                if (resolved != null) {
                    StationStore.setUuids(resolved)
                    needUuid.forEach { if (!resolved.containsKey(it.url.trim())) resolveMiss.add(it.url.trim()) }
                }
            }
            // Stations still without a uuid take no part in the merge.
            val local = StationStore.all.value.mapNotNull { it.uuid }.toSet()
            val base = loadBase()
            val plan = syncPlan(remoteByUuid.keys, local, base)
            // Even with nothing to do, the base is rewritten to the local and remote overlap.
            if (plan.isEmpty) { saveBase(local.intersect(remoteByUuid.keys)); return }

            // Build the new base from what actually landed, so a failed call is retried next time.
            val next = local.intersect(remoteByUuid.keys).toMutableSet()
            // A uuid enters the base only if StationStore.add reports it was added.
            plan.addLocal.forEach { u ->
                remoteByUuid[u]?.toRadioStation()?.let { st -> if (StationStore.add(st)) next.add(u) }
            }
            plan.removeLocal.forEach { u ->
                StationStore.all.value.firstOrNull { it.uuid == u }?.let { StationStore.remove(it.url) }
            }
            // When putRemote contains seed uuids, refresh the touched set and let filterSeedPush
            // decide which of them are pushed; otherwise putRemote is pushed as is.
            val currentSeeds = StationStore.all.value.filter { it.url.trim() in seedUrls }
            val currentSeedUuids = currentSeeds.mapNotNull { it.uuid }.toSet()
            val seedPushDeferred = plan.putRemote.any { it in currentSeedUuids }
            val pushRemote = if (seedPushDeferred) {
                val touched = refreshTouchedSeeds(currentSeeds)
                val touchedSeedUuids = currentSeeds
                    .filter { it.url.trim() in touched }.mapNotNull { it.uuid }.toSet()
                filterSeedPush(
                    plan.putRemote,
                    remoteByUuid.isEmpty() && base.isEmpty(),
                    currentSeedUuids,
                    touchedSeedUuids,
                )
            } else plan.putRemote
            // Only confirmed likes enter the new base. A failed setLike stays local-only and is
            // planned for pushing again next run.
            pushRemote.forEach { u ->
                if (CollectorApi.setLike(token, u)) next.add(u)
            }
            // A failed unlike keeps the uuid in the base. Next run it is in base but not local, so
            // it is planned for remote deletion again.
            plan.deleteRemote.forEach { u -> if (!CollectorApi.unsetLike(token, u)) next.add(u) }
            saveBase(next)
        }
    }

    /**
     * An empty or missing pref splits to one blank entry, which is filtered out, giving an empty
     * base.
     */
    private fun loadBase(): Set<String> =
        (prefs?.getString(KEY, "") ?: "")
            .split("\n").filter { it.isNotBlank() }.toSet()

    private fun saveBase(uuids: Set<String>) {
        prefs?.edit()?.putString(KEY, uuids.joinToString("\n"))?.apply()
    }

    // -- touched-seed detection ---------------------------------------------------

    private val seedUrls: Set<String> by lazy {
        SeedStations.stations.map { it.url.trim() }.toSet()
    }

    /** Mark a seed as touched if there is a matching file in the local library
     *  (MediaStore read) or a non-empty wanted-marker `wanted-<safeName>.txt` in the
     *  app filesDir. The touched set persists in prefs. Never reads file contents. */
    private fun refreshTouchedSeeds(current: List<RadioStation>): Set<String> {
        val ctx = appCtx ?: return emptySet()
        val touched = (prefs?.getString(TOUCHED_KEY, "") ?: "")
            .split("\n").filter { it.isNotBlank() }.toMutableSet()
        val pending = current.filter { it.url.trim() !in touched }
        // Skips the MediaStore query when every current seed is already touched.
        if (pending.isEmpty()) return touched
        // A failing query counts as no library matches, but wanted-markers are still checked.
        val matched = runCatching { MediaStoreIndexer(ctx.contentResolver).query().map { it.station } }
            .getOrDefault(emptyList())
        var dirty = false
        for (s in pending) {
            val owns = matched.any { stationOwns(it, s.name, s.aliases) }
            val marker = File(ctx.filesDir, "wanted-${safeName(s.name)}.txt")
            val wants = marker.exists() && marker.length() > 0
            if (owns || wants) { touched.add(s.url.trim()); dirty = true }
        }
        // The touched set only grows here, and prefs are written only when a url was added.
        if (dirty) prefs?.edit()?.putString(TOUCHED_KEY, touched.joinToString("\n"))?.apply()
        return touched
    }
}

package org.bradelio.tarv.discover

/**
 * Three-way sync against [base], the set as of the last sync. An entry present
 * on only one side is copied to the other unless it is in [base]; then it was
 * removed on the other side since the last sync and is deleted here too. Pure.
 */
fun syncPlan(server: Set<String>, local: Set<String>, base: Set<String>): SyncPlan {
    // Each one-sided difference is split by whether it was in base.
    val addLocal = server - local
    val pushServer = local - server
    // Example: base {a}, server {a,b}, local {c}: b is copied locally, a (removed locally since
    // the last sync) is deleted from the server, and c is pushed.
    return SyncPlan(
        addLocal.filter { it !in base },
        pushServer.filter { it in base },
        pushServer.filter { it !in base },
        addLocal.filter { it in base },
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

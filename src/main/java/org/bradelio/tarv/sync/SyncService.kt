package org.bradelio.tarv.sync

import android.content.Context

/** Runs one library sync at a time. Declaration only; the sync issue gives it behaviour. */
object SyncService {
    @Volatile
    var running: Boolean = false
        private set

    suspend fun syncLan(context: Context, host: String, port: Int): Boolean = false

    suspend fun syncRelay(context: Context, url: String): Boolean = false
}

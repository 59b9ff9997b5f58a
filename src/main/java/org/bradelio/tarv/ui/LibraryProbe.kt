package org.bradelio.tarv.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bradelio.tarv.sync.LanHttpTransport

/** probe a server host off the main thread. */
suspend fun probeLibraryHost(host: String): Boolean =
    withContext(Dispatchers.IO) { LanHttpTransport.probe(host) }

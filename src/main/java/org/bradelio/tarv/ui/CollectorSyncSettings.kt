package org.bradelio.tarv.ui

import org.bradelio.tarv.discover.CollectorApi

/** read the collector's shared sync settings */
private suspend fun fetchCollectorSettings(collectorToken: String): Pair<Boolean, String>? =
    CollectorApi.syncSettings(collectorToken)

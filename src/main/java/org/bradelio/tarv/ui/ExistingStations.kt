package org.bradelio.tarv.ui

import org.bradelio.tarv.discover.Suggestion
import org.bradelio.tarv.discover.variantBaseName
import org.bradelio.tarv.model.RadioStation

/**
 * Stations the user already has, indexed three ways: by catalog uuid, by
 * stream URL, and by variant base name.
 */
data class ExistingStations(
    val uuids: Set<String>,
    val urls: Set<String>,
    val baseNames: Set<String>,
) {
    /**
     * Any one matching key is enough. A null streamUrl is skipped, so it never matches by URL.
     */
    fun knows(s: Suggestion): Boolean =
        s.uuid in uuids || (s.streamUrl != null && s.streamUrl in urls) || variantBaseName(s.name) in baseNames

    companion object {
        fun of(stations: List<RadioStation>): ExistingStations = ExistingStations(
            uuids = stations.mapNotNull { it.uuid }.toSet(),
            urls = stations.map { it.url }.toSet(),
            baseNames = stations.map { variantBaseName(it.name) }.toSet(),
        )
    }
}

/*
 * Sorts stations by saved count, highest first; names absent from the map count as zero.
 */
package org.bradelio.tarv.ui

import org.bradelio.tarv.model.RadioStation

class SavedCountDescending(private val savedCounts: Map<String, Int>) : Comparator<RadioStation> {
    override fun compare(a: RadioStation, b: RadioStation) =
        compareValues(savedCounts[b.name] ?: 0, savedCounts[a.name] ?: 0)
}

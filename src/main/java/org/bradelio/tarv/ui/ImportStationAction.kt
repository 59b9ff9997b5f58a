/*
 * Wraps one imported station as a no-argument function that adds it through addImported and
 * ignores any result.
 */
package org.bradelio.tarv.ui

import androidx.compose.runtime.MutableState
import org.bradelio.tarv.discover.ImportedStation
import org.bradelio.tarv.model.RadioStation

internal class ImportStationAction(
    private val st: ImportedStation,
    private val onAdd: (RadioStation) -> Boolean,
    private val addedUrls: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Passes three arguments, whereas addAllImported also passes true.
        addImported(onAdd, addedUrls, st)
    }

}

/*
 * Adds each imported station through addImported and stores in addAllDone how many of those calls
 * returned true.
 */
package org.bradelio.tarv.ui

import androidx.compose.runtime.MutableState
import org.bradelio.tarv.discover.ImportedStation
import org.bradelio.tarv.model.RadioStation

internal fun addAllImported(
    list: List<ImportedStation>,
    onAdd: (RadioStation) -> Boolean,
    addedUrls: MutableState<Set<String>>,
    addAllDone: MutableState<Int>,
) {
    // Every station is tried, and an empty list sets zero.
    addAllDone.value = list.count { st -> addImported(onAdd, addedUrls, st, true) }
}

/*
 * Turns a per-station content-type function into an index-based lambda over a fixed station list.
 */
package org.bradelio.tarv.ui

import org.bradelio.tarv.discover.ImportedStation

class StationContentType(
    private val contentType: (ImportedStation) -> Any?,
    private val items: List<ImportedStation>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, as List indexing does.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

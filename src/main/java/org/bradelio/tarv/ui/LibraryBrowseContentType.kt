/*
 * Gives each list index a null content type after reading that item.
 */
package org.bradelio.tarv.ui

import org.bradelio.tarv.model.Track

class LibraryBrowseContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

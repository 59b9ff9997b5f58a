/*
 * Builds a lazy list key by passing the index and its track to key.
 */
package org.bradelio.tarv.ui

import org.bradelio.tarv.model.Track

class LibraryBrowseItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}

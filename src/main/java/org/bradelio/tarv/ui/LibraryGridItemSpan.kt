/*
 * Turns a span function that needs the track into the grid's per-index span callback. It looks up
 * items at the index and forwards the scope, index and track to span.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import org.bradelio.tarv.model.Track

class LibraryGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Track) -> GridItemSpan,
    private val items: List<Track>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, i, items[i])
}

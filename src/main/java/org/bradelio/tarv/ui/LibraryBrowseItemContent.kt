/*
 * Draws one library browse row by looking up the track at the index and showing it as a full-size
 * CoverCell. Manage taps pass the track to onManage, and play taps pass the index to onPlay.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.bradelio.tarv.model.Track

class LibraryBrowseItemContent(
    private val items: List<Track>,
    private val currentId: String,
    private val onManage: (Track) -> Unit,
    private val onPlay: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val track = items[i]
        // The match is textual, so currentId must use the same form as track.id.toString().
        val isCurrent = track.id.toString() == currentId
        CoverCell(
            track = track,
            isCurrent = isCurrent,
            compact = false,
            onManage = { onManage(track) },
            onPlay = { onPlay(i) },
        )
    }
}

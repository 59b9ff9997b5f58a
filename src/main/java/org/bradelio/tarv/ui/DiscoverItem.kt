/*
 * Renders a single clickable row inside a lazy list that, when tapped, switches from the station
 * menu to discovery by writing three MutableState flags handed in by the caller. Content is an
 * extension on LazyItemScope, so it can only be called from within a lazy list item.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.bradelio.tarv.model.RadioStation

/** "Discover stations" entry: closes the station menu, clears the similar seed and shows discovery. */
internal class DiscoverItem(
    private val stationMenu: MutableState<Boolean>,
    private val similarSeed: MutableState<RadioStation?>,
    private val showDiscover: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Padding comes after clickable in the modifier chain, so the whole padded row area, not
        // just the text, responds to taps.
        Row(
            Modifier.fillMaxWidth()
                .clickable {
                    // All three writes happen in one click handler, so the next recomposition sees
                    // the menu closed, no seed and discovery shown together; similarSeed is reset
                    // to null so discovery opens with no seed station set.
                    stationMenu.value = false; similarSeed.value = null; showDiscover.value = true
                }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label is kept to one line and uses the accent colour at 90% alpha.
            Text("✦ Discover stations",
                maxLines = 1,
                style = crtText(MaterialTheme.typography.bodyMedium, TarvColors.accent.copy(alpha = 0.9f)))
        }
    }
}

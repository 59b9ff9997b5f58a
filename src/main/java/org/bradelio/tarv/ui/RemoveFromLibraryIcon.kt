/*
 * Draws a filled heart in the heart color, sized at ctrlIcon plus 6 dp and labelled for removing a
 * track from the library. Unlike the like icon, it reads no state, so it looks the same in every
 * composition.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Filled heart icon for removing a track from the library. */
internal class RemoveFromLibraryIcon(
  private val ctrlIcon: Float,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Icon(Icons.Filled.Favorite, "remove from library",
      Modifier.size(ctrlIcon.dp + 6.dp), TarvColors.heart)
  }
}

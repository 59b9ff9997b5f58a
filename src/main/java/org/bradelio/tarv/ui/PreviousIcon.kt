/*
 * Draws the skip-previous transport icon as a composable function object, sized at ctrlIcon plus 4
 * dp.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Skip-previous icon of the transport controls. */
internal class PreviousIcon(
  private val ctrlIcon: Float,
  private val mode: MutableState<OverlayMode>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Only the content description depends on the mode: "prev" in LIBRARY mode and "previous
    // station" in any other mode, so accessibility services announce the matching action.
    Icon(
      Icons.Filled.SkipPrevious,
      if (mode.value == OverlayMode.LIBRARY) "prev" else "previous station",
      Modifier.size(ctrlIcon.dp + 4.dp), TarvColors.onBg,
    )
  }
}

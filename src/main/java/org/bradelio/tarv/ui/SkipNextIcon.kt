/*
 * Draws the skip-next transport icon as a composable function object, at ctrlIcon plus 4 dp to
 * match the previous icon.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Skip-next icon of the transport controls. */
internal class SkipNextIcon(
  private val ctrlIcon: Float,
  private val mode: MutableState<OverlayMode>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Reading mode.value ties the label to the overlay mode: "next" in LIBRARY mode and "next
    // station" otherwise.
    Icon(
      Icons.Filled.SkipNext,
      if (mode.value == OverlayMode.LIBRARY) "next" else "next station",
      Modifier.size(ctrlIcon.dp + 4.dp), TarvColors.onBg,
    )
  }
}

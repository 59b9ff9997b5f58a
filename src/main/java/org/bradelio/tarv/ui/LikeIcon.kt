/*
 * Draws the save-track heart as a composable function object. Its glyph, content description, size
 * and tint all come from the liked state and whether the track can be recorded.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Heart icon for saving the current track; dimmed when it can't be recorded. */
internal class LikeIcon(
  private val recordable: Boolean,
  private val ctrlIcon: Float,
  private val likedNow: MutableState<Boolean>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Icon(
      when {
        likedNow.value -> Icons.Filled.Favorite
        else -> Icons.Filled.FavoriteBorder
      },
      when {
        // The not-recordable case is checked before liked, so the label and tint read as
        // playback-only even when likedNow is true. The glyph still follows likedNow alone.
        !recordable -> "playback-only"
        likedNow.value -> "saved"
        else -> "save track"
      },
      Modifier.size(ctrlIcon.dp + 6.dp),
      when {
        !recordable -> TarvColors.onBg.copy(alpha = 0.3f)
        likedNow.value -> TarvColors.heart
        else -> TarvColors.heart.copy(alpha = 0.65f)
      },
    )
  }
}

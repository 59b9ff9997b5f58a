/*
 * Draws the transport play/pause icon as a composable function object, showing Pause while the
 * playback connection reports playing and PlayArrow otherwise.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.bradelio.tarv.playback.PlaybackConnection

/** Play/pause icon of the transport controls. */
internal class PlayPauseIcon(
  private val playback: PlaybackConnection,
  private val ctrlIcon: Float,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Size is ctrlIcon plus 8 dp, the largest offset among these transport icons; a ctrlIcon of 24
    // gives 32 dp. The content description stays "play" in both states.
    Icon(
      if (playback.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
      "play", Modifier.size(ctrlIcon.dp + 8.dp), TarvColors.onBg,
    )
  }
}

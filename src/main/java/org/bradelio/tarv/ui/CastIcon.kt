/*
 * Draws the cast button as a composable function object. The glyph follows the casting flag, which
 * is fixed for each instance, while the tint tracks the cast controller's observable state.
 */
package org.bradelio.tarv.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Cast icon; highlighted when a cast target is available. */
internal class CastIcon(
  private val casting: Boolean,
  private val castState: State<CastController.State>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Only the Available state gets the bright tint; every other controller state is dimmed.
    Icon(
      if (casting) Icons.Filled.CastConnected else Icons.Filled.Cast,
      "cast",
      tint = if (castState.value is CastController.State.Available) TarvColors.onBg else TarvColors.dim,
    )
  }
}

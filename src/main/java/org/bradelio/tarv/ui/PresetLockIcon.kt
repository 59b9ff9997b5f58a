/*
 * Draws the preset-lock toggle as a composable function object. A locked preset shows a closed
 * lock in the accent color, and an unlocked one shows an open lock in the dim color.
 */
package org.bradelio.tarv.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Lock icon showing whether the current visual preset is locked. */
internal class PresetLockIcon(
  private val presetLocked: MutableState<Boolean>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Icon(
      if (presetLocked.value) Icons.Filled.Lock else Icons.Filled.LockOpen,
      "lock visual", tint = if (presetLocked.value) TarvColors.accent else TarvColors.dim,
    )
  }
}

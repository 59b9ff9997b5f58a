/*
 * Renders a Close text button. Tapping it sets the shared manageTrack state to null, clearing the
 * selected track for every composable that reads that same state.
 */
package org.bradelio.tarv.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.bradelio.tarv.model.Track

internal class ManageTrackCloseButtonContent(
	private val manageTrack: MutableState<Track?>,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		TextButton({ manageTrack.value = null }) { Text("Close", style = crtText(MaterialTheme.typography.labelMedium, TarvColors.dim)) }
	}
}

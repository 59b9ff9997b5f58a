/*
 * Shows a track's artist and title joined by a dash, capped at two lines and cut off with an
 * ellipsis.
 */
package org.bradelio.tarv.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import org.bradelio.tarv.model.Track

internal class ManageTrackTitleContent(
	private val track: Track,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		// For example, artist "A" and title "B" render as "A — B".
		Text("${track.artist} — ${track.title}", style = crtText(MaterialTheme.typography.titleMedium, TarvColors.onBg), maxLines = 2, overflow = TextOverflow.Ellipsis)
	}
}

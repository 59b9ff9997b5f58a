/*
 * Draws the body of an add-stream form: a URL field, then below it a spinner, a name field with a
 * codec line, or an error line. All values live in MutableState objects handed in by the caller,
 * so typing here writes straight into the caller's state. The probing flag and the probe result
 * are only read here, and whoever holds the same states sets them.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.bradelio.tarv.net.icy.ProbeResult

/**
 * ok is a fixed flag and is not derived from result. When it is true and probing is false, result
 * must already hold a value.
 */
internal class AddStreamContent(
	private val ok: Boolean,
	private val url: MutableState<String>,
	private val result: MutableState<ProbeResult?>,
	private val probing: MutableState<Boolean>,
	private val name: MutableState<String>,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		Column(
			modifier = Modifier,
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start,
		) {
			OutlinedTextField(
				value = url.value,
				// Editing the URL drops the previous probe result
				onValueChange = { v: String -> url.value = v; result.value = null },
				modifier = Modifier.fillMaxWidth(),
				readOnly = false,
				singleLine = true,
				placeholder = { Text("http://host:8000/stream.mp3", style = crtText(MaterialTheme.typography.bodyMedium, TarvColors.dim)) },
			)
			Spacer(Modifier.height(10.dp))
			// Branch order matters: probing is tested first, so the spinner hides both the name
			// field and any error. With no result and no probe running, nothing shows below the
			// spacer.
			when {
				probing.value ->
					Row(verticalAlignment = Alignment.CenterVertically) {
						CircularProgressIndicator(color = TarvColors.radioCyan, modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
						Spacer(Modifier.width(10.dp))
						Text("Checking…", style = crtText(MaterialTheme.typography.bodyMedium, TarvColors.dim))
					}
				ok -> {
					// The !! throws if ok was passed as true while result is still null.
					val r = result.value!!
					OutlinedTextField(
						value = name.value,
						onValueChange = { name.value = it },
						modifier = Modifier.fillMaxWidth(),
						readOnly = false,
						singleLine = true,
						label = { Text("Ticker name", style = crtText(MaterialTheme.typography.bodyMedium, TarvColors.dim)) },
					)
					Spacer(Modifier.height(6.dp))
					// For codec "mp3" on a recordable stream, the line reads "MP3 · ⏺ recordable".
					val codecHuman = r.codec.uppercase()
					Text(
						codecHuman + " · " + (if (r.recordable) "⏺ recordable" else "▶ playback-only"),
						style = crtText(MaterialTheme.typography.bodyMedium, if (r.recordable) TarvColors.accent else TarvColors.dim),
					)
				}
				// Reached only when ok is false. The error text is appended in parentheses only
				// when one is present.
				result.value != null ->
					Text(
						"Couldn't reach this stream — check the URL" + if (result.value?.error != null) " (${result.value?.error})" else "",
						style = crtText(MaterialTheme.typography.bodyMedium, TarvColors.heart),
					)
			}
		}
	}
}

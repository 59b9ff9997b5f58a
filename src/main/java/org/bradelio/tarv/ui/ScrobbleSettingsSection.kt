/*
 * Renders the scrobbling part of a settings screen in Compose. When connected it shows three
 * toggles, a note on what is sent and a disconnect button. Otherwise it shows a token field, a
 * spinner or error line, and a connect button. The token, error and busy holders belong to the
 * caller and are written here, so the caller sees every change. Toggles write through
 * ScrobbleSettings, and connecting runs connectScrobbleAccount in the given scope.
 */
package org.bradelio.tarv.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.bradelio.tarv.scrobble.ScrobbleSettings

class ScrobbleSettingsSection(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val st: State<ScrobbleSettings.State>,
    private val token: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    /** Renders the optional scrobbling block. */
    @Composable
    operator fun invoke(column: ColumnScope) = with(column) {

        // Each switch shows the flag read from st and hands the new value to ScrobbleSettings, so
        // it only changes once st reports the new state.
        if (st.value.connected) {
            SettingSwitch(
                "Scrobble radio",
                st.value.scrobble,
            ) { ScrobbleSettings.setScrobble(it) }
            SettingSwitch(
                "Love liked tracks",
                st.value.love,
            ) { ScrobbleSettings.setLove(it) }
            SettingSwitch(
                "Scrobble library playback",
                st.value.library,
            ) { ScrobbleSettings.setLibrary(it) }
            Spacer(Modifier.height(6.dp))
            Text(
                "While enabled, TARV sends artist, title and listen time of " +
                        "what you play to listenbrainz.org. Nothing else \u2014 and " +
                        "nothing at all when off.",
                style = crtText(MaterialTheme.typography.bodySmall, TarvColors.dim),
            )
            // remember(ctx) keeps one click lambda across recompositions while ctx is unchanged;
            // it clears the token and error so the connect form starts empty.
            TextButton(onClick = remember(ctx) {
                {
                    ScrobbleSettings.disconnect(ctx)
                    token.value = ""
                    error.value = null
                }
            }) { Text("Disconnect") }
        } else {
            Text(
                "Optional. Paste your user token from listenbrainz.org/settings " +
                        "\u2014 TARV will scrobble the radio tracks you hear and " +
                        "sync your likes as loves.",
                style = crtText(MaterialTheme.typography.bodySmall, TarvColors.dim),
            )
            Spacer(Modifier.height(8.dp))
            // Editing the token also clears any error, so a rejection message disappears as soon
            // as the text changes.
            OutlinedTextField(
                value = token.value,
                onValueChange = {
                    token.value = it
                    error.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("User token", color = TarvColors.dim) },
                singleLine = true,
            )
            Spacer(Modifier.height(4.dp))
            // The busy state wins over the error, so a spinner shows during a check even if an
            // error is still set; the error line only shows when idle.
            if (busy.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = TarvColors.radioCyan,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Checking\u2026",
                        style = crtText(MaterialTheme.typography.bodyMedium, TarvColors.dim),
                    )
                }
            } else if (error.value != null) {
                Text(
                    error.value!!,
                    style = crtText(MaterialTheme.typography.bodyMedium, TarvColors.heart),
                )
            }
            // Enabled only when idle and the token has non-blank text, so a token of only spaces
            // keeps the button disabled, and taps during a check are ignored.
            TextButton(
                onClick = remember(scope, ctx) {
                    {
                        // Busy is set and the error cleared before the coroutine starts, so the
                        // spinner and disabled button appear at once.
                        busy.value = true
                        error.value = null
                        scope.launch {
                            // Connecting checks the token; a non-null result is the error to show.
                            val rejected = mutableStateOf("")
                            connectScrobbleAccount(ctx, token, busy, rejected)
                            // Empty text in rejected is treated as success; any other text is the
                            // message to show.
                            val e = rejected.value.ifEmpty { null }
                            if (e != null) {
                                // On failure the token text is kept so it can be corrected, and
                                // only busy and the error change.
                                busy.value = false
                                error.value = e
                                return@launch
                            }
                            // On success the field is cleared, so the token is no longer held in
                            // the text state.
                            token.value = ""
                            error.value = null
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value && token.value.isNotBlank(),
            ) { Text("Check & connect") }
        }
    }
}

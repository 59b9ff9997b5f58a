/*
 * Validates the ListenBrainz token on the IO dispatcher, then connects scrobbling with the trimmed
 * token and user name, or sets an error message.
 */
package org.bradelio.tarv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bradelio.tarv.scrobble.ScrobbleSettings

internal suspend fun connectScrobbleAccount(
    ctx: Context,
    token: MutableState<String>,
    busy: MutableState<Boolean>,
    scrobbleError: MutableState<String>,
) {
    val user = withContext(Dispatchers.IO) { validateListenBrainzUser(ctx, token) }
    // Cleared before either outcome is applied.
    busy.value = false
    if (user != null) ScrobbleSettings.connect(token.value.trim(), user)
    else scrobbleError.value = "Token rejected — check it and your connection"
}

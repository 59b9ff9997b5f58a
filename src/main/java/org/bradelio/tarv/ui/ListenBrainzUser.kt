package org.bradelio.tarv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import org.bradelio.tarv.scrobble.ListenBrainzClient
import org.bradelio.tarv.scrobble.ScrobbleSettings

/** blocking ListenBrainz token validation (callers run it on Dispatchers.IO). */
fun validateListenBrainzUser(ctx: Context, token: MutableState<String>): String? =
    ListenBrainzClient(token.value.trim(), ScrobbleSettings.clientId(ctx)).validateToken()

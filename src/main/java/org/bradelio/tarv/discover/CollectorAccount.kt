package org.bradelio.tarv.discover

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Collector account: the only client-side state is this single token, persisted in the
 * "tarv" shared preferences and exposed as a [StateFlow].
 */
object CollectorAccount {

    private const val PREF_TOKEN = "collector_token"
    private var prefs: SharedPreferences? = null

    private val _token = MutableStateFlow("")
    val token: StateFlow<String> = _token

    /**
     * A whitespace-only token counts as unlinked.
     */
    val linked: Boolean get() = _token.value.isNotBlank()

    fun init(ctx: Context) {
        // Later calls are no-ops, so the token is read from disk once.
        if (prefs != null) return
        prefs = ctx.getSharedPreferences("tarv", Context.MODE_PRIVATE)
        _token.value = prefs?.getString(PREF_TOKEN, "").orEmpty()
    }

    /**
     * Before init, prefs is null and the token lives in memory only.
     */
    fun store(token: String) {
        // apply() writes to disk asynchronously; the flow updates at once.
        prefs?.edit()?.putString(PREF_TOKEN, token)?.apply()
        _token.value = token
    }

    fun unlink() {
        prefs?.edit()?.remove(PREF_TOKEN)?.apply()
        _token.value = ""
    }
}

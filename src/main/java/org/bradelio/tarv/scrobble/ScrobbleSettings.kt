package org.bradelio.tarv.scrobble

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.bradelio.tarv.net.Http

/**
 * Настройки скроббла, хранятся в prefs "tarv".
 *
 * - token/user: учётные данные подключённого аккаунта; подключён, когда оба
 *   непустые.
 * - scrobble: мастер-выключатель без потери токена. По умолчанию OFF:
 *   включается при connect(), не сам.
 * - love: отдельный тумблер, по умолчанию ON.
 * - library: отдельный тумблер, по умолчанию ON.
 */
object ScrobbleSettings {

    data class State(
        val token: String = "",
        val user: String = "",
        val scrobble: Boolean = false,
        val love: Boolean = true,
        val library: Boolean = true,
    ) {
        /**
         * A whitespace-only token or user counts as not connected.
         */
        val connected: Boolean get() = token.isNotBlank() && user.isNotBlank()
        val active: Boolean get() = connected && scrobble
    }

    /**
     * Until init runs this stays null, so every setter below only changes the in-memory state and
     * nothing is persisted.
     */
    private var prefs: SharedPreferences? = null
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    fun init(ctx: Context) {
        // Repeat calls keep the state already loaded and ignore the new context.
        if (prefs != null) return
        val p = ctx.getSharedPreferences("tarv", Context.MODE_PRIVATE)
        prefs = p
        _state.value = State(
            token = p.getString("lb_token", "") ?: "",
            user = p.getString("lb_user", "") ?: "",
            scrobble = p.getBoolean("lb_scrobble", false),
            love = p.getBoolean("lb_love", true),
            library = p.getBoolean("lb_library", true),
        )
    }

    /** client id/версия приложения; заодно выставляет User-Agent для Http. */
    fun clientId(ctx: Context): ClientId {
        // Both a failed lookup and a null versionName give "?", so the User-Agent becomes
        // "TARV-App/?".
        val version = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull() ?: "?"
        Http.setUserAgent("TARV-App/$version")
        return ClientId("TARV App", version)
    }

    /** Логин вернулся: сохраняем токен и юзера, скроббл включается сам. */
    fun connect(token: String, user: String) {
        prefs?.edit()
            ?.putString("lb_token", token)
            ?.putString("lb_user", user)
            ?.putBoolean("lb_scrobble", true)
            ?.apply()
        // apply() writes to disk asynchronously, but the state flow changes at once.
        _state.value = _state.value.copy(token = token, user = user, scrobble = true)
    }

    fun setScrobble(on: Boolean) {
        prefs?.edit()?.putBoolean("lb_scrobble", on)?.apply()
        _state.value = _state.value.copy(scrobble = on)
    }

    fun setLove(on: Boolean) {
        prefs?.edit()?.putBoolean("lb_love", on)?.apply()
        _state.value = _state.value.copy(love = on)
    }

    fun setLibrary(on: Boolean) {
        prefs?.edit()?.putBoolean("lb_library", on)?.apply()
        _state.value = _state.value.copy(library = on)
    }

    /** Разлогин: стираются токен/юзер, скроббл выключается, очередь скробблов
     *  очищается. */
    fun disconnect(ctx: Context) {
        prefs?.edit()
            ?.remove("lb_token")?.remove("lb_user")
            ?.putBoolean("lb_scrobble", false)
            ?.apply()
        // Love and library keep their stored values, as the prefs do.
        _state.value = State(love = _state.value.love, library = _state.value.library)
        ScrobbleQueue.wipe(ctx)
    }
}

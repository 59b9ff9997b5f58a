/*
 * Keeps sync preferences in the private "tarv" SharedPreferences file and mirrors them into a
 * StateFlow for the UI. init loads the stored values once. Each setter then writes its key with
 * apply and copies the same value into the state. Before init, prefs is null, so setters update
 * only the in-memory state. The due checks compare a stored timestamp in the current state against
 * a minute interval.
 */
package org.bradelio.tarv.sync

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Persisted sync preferences, mirrored into a [StateFlow] for the UI.
 */
object SyncSettings {
    /**
     * Defaults here match the fallbacks init passes to SharedPreferences, so a fresh install and a
     * never-initialised object look the same.
     */
    data class State(
        val manualHost: String = "",
        val autoSync: Boolean = true,
        val lastResult: String = "",
        val lastAutoMs: Long = 0,
        // Persisted mirror of the relay fallback state.
        val lastRelayMs: Long = 0,
        val relayEnabled: Boolean = false,
        // Last known relay URL; kept when a later check reports a blank one.
        val relayUrl: String = "",
        val relayCheckedMs: Long = 0
    )

    // How long a relay check's result stays fresh, in minutes.
    const val FLAG_TTL_MIN = 360

    /**
     * Stays null until init runs; the safe-call chains in the setters then skip persistence.
     */
    private var prefs: SharedPreferences? = null
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private const val KEY_HOST = "sync_manual_host"
    private const val KEY_AUTO = "sync_auto"
    private const val KEY_RESULT = "sync_last_result"
    private const val KEY_AUTO_MS = "sync_last_auto_ms"
    private const val KEY_RELAY_MS = "sync_last_relay_ms"
    private const val KEY_RELAY_ON = "sync_relay_on"
    private const val KEY_RELAY_URL = "sync_relay_url"
    private const val KEY_RELAY_CHECKED = "sync_relay_checked"

    fun init(ctx: Context) {
        // Repeat calls return at once, so later calls neither reload the file nor reset the state.
        if (prefs != null) return
        val p = ctx.applicationContext.getSharedPreferences("tarv", Context.MODE_PRIVATE)
        prefs = p
        // Replaces the whole state, so values set before init are discarded in favour of the
        // stored ones.
        _state.value = State(
            manualHost = p.getString(KEY_HOST, "") ?: "",
            autoSync = p.getBoolean(KEY_AUTO, true),
            lastResult = p.getString(KEY_RESULT, "") ?: "",
            lastAutoMs = p.getLong(KEY_AUTO_MS, 0),
            lastRelayMs = p.getLong(KEY_RELAY_MS, 0),
            relayEnabled = p.getBoolean(KEY_RELAY_ON, false),
            relayUrl = p.getString(KEY_RELAY_URL, "") ?: "",
            relayCheckedMs = p.getLong(KEY_RELAY_CHECKED, 0)
        )
    }

    fun setManualHost(v: String) {
        prefs?.edit()?.putString(KEY_HOST, v.trim())?.apply()
        // Trims here as well, so the UI shows exactly what was persisted.
        _state.value = _state.value.copy(manualHost = v.trim())
    }

    fun setAutoSync(b: Boolean) {
        prefs?.edit()?.putBoolean(KEY_AUTO, b)?.apply()
        _state.value = _state.value.copy(autoSync = b)
    }

    fun recordResult(ctx: Context, s: String) {
        // Ensures persistence even if no caller has initialised the object yet.
        init(ctx)
        prefs?.edit()?.putString(KEY_RESULT, s)?.apply()
        _state.value = _state.value.copy(lastResult = s)
    }

    const val LAN_MIN_MIN = 30
    const val RELAY_MIN_MIN = 6 * 60

    fun markAutoRun(now: Long = System.currentTimeMillis()) {
        prefs?.edit()?.putLong(KEY_AUTO_MS, now)?.apply()
        _state.value = _state.value.copy(lastAutoMs = now)
    }

    fun markRelayRun(now: Long = System.currentTimeMillis()) {
        prefs?.edit()?.putLong(KEY_RELAY_MS, now)?.apply()
        _state.value = _state.value.copy(lastRelayMs = now)
    }

    /** Persist the latest relay check result for the UI. A blank [url]
     * keeps the previously stored one. */
    fun setRelayFlag(enabled: Boolean, url: String, now: Long = System.currentTimeMillis()) {
        // A blank url keeps the previous one; if none was stored, it stays empty.
        val u = if (url.isNotBlank()) url else _state.value.relayUrl
        prefs?.edit()
            ?.putBoolean(KEY_RELAY_ON, enabled)
            ?.putString(KEY_RELAY_URL, u)
            ?.putLong(KEY_RELAY_CHECKED, now)
            ?.apply()
        _state.value = _state.value.copy(
            relayEnabled = enabled, relayUrl = u, relayCheckedMs = now
        )
    }

    /**
     * With lastAutoMs still 0, the check is due at once.
     */
    fun autoDue(now: Long = System.currentTimeMillis(), minIntervalMin: Int = LAN_MIN_MIN): Boolean =
        due(_state.value.lastAutoMs, now, minIntervalMin)

    /** Whether the periodic relay run is due. */
    fun relayDue(now: Long = System.currentTimeMillis(), minIntervalMin: Int = RELAY_MIN_MIN): Boolean =
        due(_state.value.lastRelayMs, now, minIntervalMin)

    /** Whether the last persisted relay flag is older than [ttlMin] minutes. */
    fun flagStale(now: Long = System.currentTimeMillis(), ttlMin: Int = FLAG_TTL_MIN): Boolean =
        due(_state.value.relayCheckedMs, now, ttlMin)

    /**
     * The comparison is strict. With minutes = 30 the limit is 1,800,000 ms: a gap of exactly
     * 1,800,000 is not due, while 1,800,001 is due.
     */
    private fun due(mark: Long, now: Long, minutes: Int): Boolean =
        now - mark > minutes.toLong() * 60_000L
}

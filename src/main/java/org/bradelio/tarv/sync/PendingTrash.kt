package org.bradelio.tarv.sync

import android.content.Context
import android.content.SharedPreferences

/**
 * Очередь id на удаление, ждущих синка с ПК.
 *
 * Хранится в SharedPreferences и переживает смерть процесса.
 */
object PendingTrash {

    private const val KEY_IDS = "sync_pending_trash"
    private const val KEY_ASKED = "sync_pending_asked"
    private const val SEP = ","

    /** Интервал повторного вопроса в минутах — сутки. */
    const val REASK_MIN = 24 * 60

    private val Context.sp: SharedPreferences
        get() = applicationContext.getSharedPreferences("tarv", Context.MODE_PRIVATE)

    /** Все id в очереди. */
    fun all(ctx: Context): Set<Long> =
        parse(ctx.sp.getString(KEY_IDS, "") ?: "")

    /** Поставить в очередь. */
    fun add(ctx: Context, ids: Collection<Long>) {
        if (ids.isEmpty()) return
        // Set union drops duplicate ids and keeps first-insertion order.
        val merged = all(ctx) + ids
        ctx.sp.edit().putString(KEY_IDS, merged.joinToString(SEP)).apply()
    }

    fun clear(ctx: Context) {
        // Clearing also resets the ask time, so the next mayAsk returns true.
        ctx.sp.edit().remove(KEY_IDS).remove(KEY_ASKED).apply()
    }

    /** Можно ли сейчас спросить про пакет: с прошлого вопроса прошло больше суток. */
    fun mayAsk(ctx: Context, now: Long = System.currentTimeMillis()): Boolean {
        val last = ctx.sp.getLong(KEY_ASKED, 0L)
        // REASK_MIN minutes are 86,400,000 ms. With no stored time, last is 0, so the first call
        // allows asking.
        return now - last > REASK_MIN * 60_000L
    }

    /** Запрос показан — зафиксировать, чтобы суточная страховка начала отсчёт. */
    fun markAsked(ctx: Context, now: Long = System.currentTimeMillis()) {
        ctx.sp.edit().putLong(KEY_ASKED, now).apply()
    }

    /**
     * Живые id: ещё ждущие И всё ещё присутствующие. Чистая.
     */
    fun alive(queued: Set<Long>, present: Set<Long>): Set<Long> = queued intersect present

    private fun parse(s: String): Set<Long> =
        if (s.isBlank()) emptySet()
        else s.split(SEP).mapNotNullTo(LinkedHashSet()) { it.trim().toLongOrNull() }
}

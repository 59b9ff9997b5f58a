package org.bradelio.tarv.sync

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

private const val PROTO = 1

/** Consecutive failed transfers after which a pass stops. */
private const val MAX_CONSEC_FAIL = 5

/**
 * Двунаправленный синк «папка к папке» через [SyncTransport]. Работает с
 * [SyncWriter]/[TombstoneJournal]/[SyncIndex].
 *
 * Цикл: manifest → [planSync] → trash → tombstones → covers → download → upload.
 *
 * Свои файлы переносятся в корзину сразу, чужие откладываются в [PendingTrash] до подтверждения.
 * Прогресс/ошибки → [state].
 */
class SyncEngine(
    private val ctx: Context,
    private val index: SyncIndex = SyncIndex(ctx),
    private val writer: SyncWriter = SyncWriter(ctx),
    private val journal: TombstoneJournal = TombstoneJournal.default(ctx),
    // вызывается с id своих файлов перед их переносом в корзину
    private val playbackTrashGuard: (Set<Long>) -> Unit = {},
) {
    sealed interface Phase {
        data object Idle : Phase
        data object Connecting : Phase
        data object Planning : Phase
        data class Transferring(val kind: String) : Phase  // "download"/"upload"/"covers"
        data class Done(val summary: Summary) : Phase
        data class Failed(val reason: String) : Phase
    }
    data class Summary(
        val downloaded: Int,   // ↓ скачано
        val uploaded: Int,     // ↑ на сервер
        val trashed: Int,      // → в корзину (свои)
        val covers: Int,       // обложек подтянуто
        val failed: Int,       // провалов за запуск
    ) {
        /**
         * Zero covers, trash and failures are omitted. For example, Summary(3, 1, 0, 2, 0) gives
         * "↓3 ↑1 ⛰2".
         */
        override fun toString() = buildString {
            append("↓$downloaded ↑$uploaded")
            if (covers > 0) append(" ⛰$covers")
            if (trashed > 0) append(" 🗑$trashed")
            if (failed > 0) append(" ✗$failed")
        }
    }
    data class State(
        val phase: Phase = Phase.Idle,
        val filesDone: Int = 0, val filesTotal: Int = 0,
        val bytesDone: Long = 0, val bytesTotal: Long = 0,
        val currentKey: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    private val runLock = Mutex()
    @Volatile private var cancelled = false

    fun cancel() { cancelled = true }

    /** Один полный цикл синка. null => синк уже идёт или что-то пошло не так (детали в [state]). */
    suspend fun run(transport: SyncTransport): Summary? {
        // tryLock does not wait. A second caller gets null at once while a run holds the lock, and
        // nothing is queued.
        if (!runLock.tryLock()) return null           // гонка: синк уже идёт
        try {
            // Reset here so a cancel() from an earlier run does not abort this one. A cancel()
            // made before run() starts is therefore discarded.
            cancelled = false
            // use closes the transport on every exit, including fail() returns and exceptions.
            return transport.use { sync(it) }
        } finally {
            runLock.unlock()
        }
    }

    private fun sync(t: SyncTransport): Summary? {
        _state.value = State(Phase.Connecting)
        if (!t.connect()) return fail("${t.label}: недоступен")

        _state.value = State(Phase.Planning)
        val m = t.manifest() ?: return fail("манифест не пришёл")
        if (m.proto != PROTO) return fail("proto ${m.proto} != $PROTO")

        // чистка зависших pending и слияние журнала tombstones с сервером
        writer.purgeStalePending()
        // Server tombstones are merged and pruned before planSync, so the plan sees both local and
        // server deletions.
        journal.merge(m.tombstones)
        journal.prune()

        val plan = planSync(m, index.entries(), journal.all())
        Log.i(TAG, "план: ↓${plan.download.size} ↑${plan.upload.size} 🗑${plan.trashLocal.size} t→${plan.pushTombstones.size} covers=${plan.covers.size}")

        // 1) trash локального
        var trashed = 0
        if (plan.trashLocal.isNotEmpty() && !cancelled) {
            trashed = applyTrash(plan.trashLocal)
            if (cancelled) return fail("cancelled")
        }

        // 2) tombstones → на сервер
        for (e in plan.pushTombstones) {
            if (cancelled) return fail("cancelled")
            t.tombstone(e.k, e.d)
        }

        // 3) обложки
        var coversDone = 0
        for (e in plan.covers) {
            if (cancelled) return fail("cancelled")
            val rel = splitKey(e.k)?.first ?: continue
            val f = writer.coverFile(rel)
            // A cover is skipped only when its local length equals the manifest size. Any other
            // size is fetched again.
            if (f.exists() && f.length() == e.s) continue       // уже есть — пропускаем
            _state.value = _state.value.copy(phase = Phase.Transferring("covers"), currentKey = e.k)
            if (writer.writeCover(rel) { os -> t.get(e.k, os) {} }) coversDone++
        }

        // 4) файлы: скачивание и отправка
        val totalBytesDl = plan.download.sumOf { it.s }
        val totalBytesUp = plan.upload.sumOf { it.size }
        val bytesTotal = totalBytesDl + totalBytesUp
        val filesTotal = plan.download.size + plan.upload.size
        var filesDone = 0; var bytesDone = 0L
        var downloaded = 0; var uploaded = 0; var failed = 0
        var consecutiveFails = 0

        // --- download (через pending: commit при успехе, иначе rollback) ---
        for (e in plan.download) {
            if (cancelled) return fail("cancelled")
            val pending = writer.begin(e.k)
            // A failed begin counts in failed but not toward the five-in-a-row stop.
            if (pending == null) { failed++; continue }
            val ok = writer.openStream(pending)?.use { out ->
                t.get(e.k, out) { done -> reportProgress("download", e.k, filesDone, filesTotal, bytesDone + done, bytesTotal) }
            } ?: false
            if (ok && writer.commit(pending)) {
                downloaded++; consecutiveFails = 0
            } else {
                writer.rollback(pending)                    // провал: pending откатываем
                // Any success resets the streak. Five failures in a row end the whole run, so
                // uploads are skipped too.
                failed++; consecutiveFails++
                if (consecutiveFails >= MAX_CONSEC_FAIL) return fail("подряд $consecutiveFails провалов — стоп")
            }
            // Progress advances by the planned size even for a failed file. With downloads of 10
            // and 20 bytes, bytesDone is 30 after both, whatever actually arrived.
            filesDone++; bytesDone += e.s
        }

        // --- upload (стоп после 5 провалов подряд) ---
        for (e in plan.upload) {
            if (cancelled) return fail("cancelled")
            val ins = runCatching { ctx.contentResolver.openInputStream(index.uriFor(e.id)) }.getOrNull()
            // An unreadable source counts in failed but not toward the streak.
            if (ins == null) { failed++; filesDone++; continue }
            val result = ins.use { input ->
                t.put(e.k, e.size, e.mtime, input) { done -> reportProgress("upload", e.k, filesDone, filesTotal, bytesDone + done, bytesTotal) }
            }
            when (result) {
                SyncTransport.PutResult.STORED -> { uploaded++; consecutiveFails = 0 }
                // EXISTS resets the streak but is not counted in uploaded.
                SyncTransport.PutResult.EXISTS -> { consecutiveFails = 0 }   // уже есть на сервере — успех
                SyncTransport.PutResult.FAILED -> { failed++; consecutiveFails++; if (consecutiveFails >= MAX_CONSEC_FAIL) return fail("подряд $consecutiveFails провалов — стоп") }
            }
            filesDone++; bytesDone += e.size
        }

        val summary = Summary(downloaded, uploaded, trashed, coversDone, failed)
        _state.value = State(Phase.Done(summary))
        return summary
    }

    private fun reportProgress(kind: String, key: String, done: Int, total: Int, bDone: Long, bTotal: Long) {
        _state.value = _state.value.copy(phase = Phase.Transferring(kind), filesDone = done, filesTotal = total, bytesDone = bDone, bytesTotal = bTotal, currentKey = key)
    }

    /**
     * Перенос в корзину: свои файлы (ownedByApp) помечаются is_trashed сразу, чужие без
     * подтверждения не переносятся — кладутся в [PendingTrash].
     * [playbackTrashGuard] вызывается ДО переноса с id своих файлов.
     * Возвращает число перенесённых своих файлов.
     */
    private fun applyTrash(entries: List<LocalEntry>): Int {
        val (own, foreign) = entries.partition { it.ownedByApp }
        // The guard receives all own ids, possibly an empty set, before any update. It is called
        // even if some updates later fail.
        playbackTrashGuard(own.map { it.id }.toSet())
        var n = 0
        for (e in own) {
            val v = ContentValues().apply { put(MediaStore.MediaColumns.IS_TRASHED, 1) }
            // A thrown exception or zero rows updated leaves the file uncounted. It is not retried
            // in this run.
            val u = runCatching { ctx.contentResolver.update(index.uriFor(e.id), v, null, null) }.getOrNull() ?: 0
            if (u > 0) n++
        }
        if (foreign.isNotEmpty()) {
            // Foreign files only wait for confirmation here, so they never count toward trashed.
            PendingTrash.add(ctx, foreign.map { it.id })
            Log.i(TAG, "отложено на подтверждение: ${foreign.size} чужих файлов")
        }
        return n
    }

    private fun fail(reason: String): Summary? {
        Log.w(TAG, "sync failed: $reason")
        // Only the phase changes, so the counters from the last progress report stay visible.
        _state.value = _state.value.copy(phase = Phase.Failed(reason))
        return null
    }

    private companion object { const val TAG = "TARV/SyncEngine" }
}

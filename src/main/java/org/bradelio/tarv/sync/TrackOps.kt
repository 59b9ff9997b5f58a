package org.bradelio.tarv.sync

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.provider.MediaStore
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bradelio.tarv.scrobble.QueueEntry
import org.bradelio.tarv.scrobble.ScrobbleQueue
import org.bradelio.tarv.scrobble.ScrobbleSettings
import org.bradelio.tarv.scrobble.Scrobbler

private const val TAG = "TARV/TrackOps"

/**
 * Операции над треком ВНЕ плеера — убрать лайк и удалить насовсем.
 *
 * Все публичные методы идут через один singleton-scope на IO; колбэки вызываются на Main.
 */
object TrackOps {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Убрать лайк и удалить трек: если скробблинг подключён и лайки включены, кладёт
     * запись в [ScrobbleQueue] и будит её отправку, затем удаляет трек через [delete]
     * с `everywhere = true`.
     */
    fun unheart(
        ctx: Context,
        trackId: Long,
        artist: String,
        title: String,
        onNeedConsent: (IntentSender) -> Unit,
        onDone: (Boolean) -> Unit,
    ) {
        // The application context keeps the coroutine from holding the caller's context.
        val app = ctx.applicationContext
        scope.launch {
            ScrobbleSettings.init(app)
            val s = ScrobbleSettings.state.value
            // A blank title skips the love entry, but the track is still deleted.
            if (s.connected && s.love && title.isNotBlank()) {
                val q = ScrobbleQueue.default(app)
                q.add(
                    QueueEntry.Loved(
                        artist.ifBlank { title },
                        title,
                        null,
                        0,
                    )
                )
                Scrobbler.pokeFlush()
            }
            delete(app, trackId, everywhere = true, onNeedConsent, onDone)
        }
    }

    /**
     * Удалить трек с устройства и (опционально) отправить tombstone на FuTRo.
     *
     * Tombstone кладётся в journal немедленно; отправка на FuTRo — fire-and-forget
     * через [scope], если endpoint известен. Для треков, которыми владеет приложение, —
     * прямая пометка IS_TRASHED; для остальных — createTrashRequest + [onNeedConsent].
     *
     * @param everywhere true — tombstone в журнал и на FuTRo; false — только локально.
     * @param onDone вызывается на Main с флагом успеха. В сценарии с согласием не
     * вызывается — вместо него вызывается [onNeedConsent].
     */
    fun delete(
        ctx: Context,
        trackId: Long,
        everywhere: Boolean,
        onNeedConsent: (IntentSender) -> Unit,
        onDone: (Boolean) -> Unit,
    ) {
        val app = ctx.applicationContext
        scope.launch {
            val idx = SyncIndex(app)
            val entry = idx.entryFor(trackId)
            // Unknown id: nothing is queued, tombstoned or trashed.
            if (entry == null) { withContext(Dispatchers.Main) { onDone(false) }; return@launch }

            // Tombstone — сразу в журнал, на FuTRo — в фоне. При !everywhere — только
            // локально, на FuTRo не уведомляем.
            if (everywhere) {
                // Seconds since epoch; the same value goes to the journal and the network call so
                // both carry one timestamp.
                val now = isoZ(System.currentTimeMillis() / 1000)
                TombstoneJournal.default(app).add(
                    Tombstone(entry.k, now, true)
                )
                // The network send runs in its own coroutine with failures swallowed, so it never
                // blocks or fails the local delete.
                FutroDiscovery.endpoint.value?.let { endpoint ->
                    scope.launch { runCatching { LanHttpTransport(endpoint.host, endpoint.port).tombstone(entry.k, now) } }
                }
            }

            // Убираем запись из очереди воспроизведения ещё до фактического удаления.
            PlaybackQueueGuard.removeFromQueue(app, setOf(entry.id))

            if (entry.ownedByApp) {
                val cv = ContentValues().apply { put(MediaStore.Audio.Media.IS_TRASHED, 1) }
                // Any exception counts as zero rows updated, so onDone gets false.
                val ok = runCatching {
                    app.contentResolver.update(idx.uriFor(entry.id), cv, null, null)
                }.getOrDefault(0) > 0
                withContext(Dispatchers.Main) { onDone(ok) }
            } else {
                val req: PendingIntent? = runCatching {
                    // The true argument asks to move the item to trash; an exception yields null
                    // and is reported as failure.
                    MediaStore.createTrashRequest(app.contentResolver, listOf(idx.uriFor(entry.id)), true)
                }.getOrNull()
                if (req == null) {
                    Log.w(TAG, "createTrashRequest не создался (id=$trackId)")
                    withContext(Dispatchers.Main) { onDone(false) }
                } else {
                    // onDone is never called on this path, so the caller must report the outcome
                    // once the consent result returns.
                    withContext(Dispatchers.Main) { onNeedConsent(req.intentSender) }
                }
            }
        }
    }
}

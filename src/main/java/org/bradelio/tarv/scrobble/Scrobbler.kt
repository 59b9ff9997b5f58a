package org.bradelio.tarv.scrobble

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.bradelio.tarv.model.EXTRA_RAW_ARTIST
import org.bradelio.tarv.playback.NowPlaying
import org.bradelio.tarv.playback.NowPlayingUpdater
import org.bradelio.tarv.record.RecorderService
import kotlin.math.min

/**
 * Правило «этот проигрыш засчитывается в скроббл»:
 *
 * - радио: 240 с прослушивания, либо 30 с, если поток закончился ([ended]);
 * - обычные треки: длительность известна и не меньше 30 с, прослушана
 *   половина длительности, но не больше 4 минут.
 */
const val EARLY_LISTEN_MS = 240_000L
const val MIN_LISTEN_MS = 30_000L

/**
 * Example: a 180000 ms track needs 90000 ms played, and a 600000 ms track is capped at 240000 ms.
 * A 20000 ms track or an unknown duration never qualifies.
 */
fun listenQualifies(isRadio: Boolean, durationMs: Long?, playedMs: Long, ended: Boolean): Boolean =
    if (isRadio) (if (ended) playedMs >= MIN_LISTEN_MS else playedMs >= EARLY_LISTEN_MS)
    else (durationMs != null && durationMs >= MIN_LISTEN_MS &&
          playedMs >= minOf(durationMs / 2, EARLY_LISTEN_MS))

/**
 * The scrobbling brain: watches TARV's own player + radio feed and turns
 * them into ListenBrainz submissions.
 *
 * Listening time is counted only while the player is actually playing;
 * a paused track doesn't count as "listening."
 *
 * Queue flush and retry run through [ListenBrainzClient]. [NowPlayingUpdater.now]
 * tells us when a radio track is live; library music comes straight off
 * TARV's own player.
 */
class Scrobbler(
    context: Context,
    private val player: Player,
    private val scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
) : Player.Listener {

    private val queue = ScrobbleQueue.default(context)
    private val clientId = ScrobbleSettings.clientId(context)
    private val flushMutex = Mutex()
    private var session: Session? = null
    private var deadlineJob: Job? = null
    private var retryJob: Job? = null

    private class Session(
        val artist: String,
        val title: String,
        val station: String?,
        val originUrl: String?,
        var durationMs: Long?,
        val isRadio: Boolean,
        val startedAtSec: Long,
    ) {
        var playedMs = 0L
        var playingSince: Long? = null
        var submitted = false
        var msid: String? = null

        /**
         * For example, 30000 ms banked plus 10 s of current playing gives 40000.
         */
        fun playedNow(now: Long) =
            playedMs + (playingSince?.let { now - it } ?: 0L)

        fun toListen(at: Long?) = Listen(artist, title, at, station, originUrl, durationMs)
    }

    init {
        // Held so pokeFlush can reach the live instance.
        instance = this
        ScrobbleSettings.init(context)
        player.addListener(this)
        scope.launch {
            NowPlayingUpdater.now.collect { np ->
                endSession(ended = true)
                if (np != null && ScrobbleSettings.state.value.active) startRadio(np)
            }
        }
        // A new like on a radio track queues a ListenBrainz love.
        scope.launch {
            // Starting from the current count means likes that exist at startup do not trigger a
            // love.
            var prevLiked = RecorderService.state.value.liked
            RecorderService.state.collect { st ->
                if (st.liked > prevLiked) {
                    val s = ScrobbleSettings.state.value
                    session?.let { sess ->
                        if (sess.isRadio && s.connected && s.love) {
                            queue.add(QueueEntry.Loved(sess.artist, sess.title, sess.msid))
                            flushSoon()
                        }
                    }
                }
                prevLiked = st.liked
            }
        }
        // Turning scrobbling off drops the current session without scrobbling it.
        scope.launch {
            ScrobbleSettings.state.collect { s -> if (!s.active) dropSession() }
        }
        flushSoon()
    }

    // ---- TARV's own player: track changes ----

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val s = session ?: return
        val now = clock()
        if (isPlaying) {
            // A repeated playing event keeps the original start instead of losing the elapsed
            // time.
            if (s.playingSince == null) s.playingSince = now
        } else {
            s.playingSince?.let { s.playedMs += now - it }
            s.playingSince = null
        }
        rescheduleDeadline()
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        endSession(ended = true)
        val md = mediaItem?.mediaMetadata ?: return
        val s = ScrobbleSettings.state.value
        if (md.mediaType != androidx.media3.common.MediaMetadata.MEDIA_TYPE_MUSIC ||
            !s.active || !s.library
        ) return
        // Prefer the raw artist tag from the extras, falling back to the
        // display artist; blank values skip the scrobble.
        val artist = (md.extras?.getString(EXTRA_RAW_ARTIST) ?: md.artist?.toString())
            ?.takeIf { it.isNotBlank() } ?: return
        val title = md.title?.toString()?.takeIf { it.isNotBlank() } ?: return
        session = Session(
            artist = artist, title = title, station = null, originUrl = null,
            durationMs = null, isRadio = false, startedAtSec = clock() / 1000,
        ).also { if (player.isPlaying) it.playingSince = clock() }
        rescheduleDeadline()
        submitPlayingNow()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val s = session ?: return
        // Only library tracks take their duration from the player, once it is ready.
        if (s.isRadio || s.durationMs != null) return
        if (playbackState == Player.STATE_READY) {
            // Unknown durations are not positive and leave durationMs null, so the 4 minute
            // threshold stays.
            player.duration.takeIf { it > 0 }?.let { s.durationMs = it }
            rescheduleDeadline()
        }
    }

    // ---- Radio: now-playing changes ----

    private fun startRadio(np: NowPlaying) {
        session = Session(
            artist = np.artist, title = np.title,
            station = np.stationName, originUrl = np.stationUrl,
            durationMs = null, isRadio = true, startedAtSec = np.startedAtMs / 1000,
        ).also { if (player.isPlaying) it.playingSince = clock() }
        rescheduleDeadline()
        submitPlayingNow()
    }

    // ---- Session lifecycle ----

    private fun endSession(ended: Boolean) {
        val s = session ?: return
        // Cleared first, so pending deadline and playing-now jobs that compare against it treat
        // this session as gone.
        session = null
        deadlineJob?.cancel()
        // Close out the running stretch so the qualification check sees all played time.
        s.playingSince?.let { s.playedMs += clock() - it }
        s.playingSince = null
        // Queue the listen here unless the deadline job already submitted it.
        if (!s.submitted && listenQualifies(s.isRadio, s.durationMs, s.playedMs, ended)) {
            queue.add(QueueEntry.Listened(s.toListen(s.startedAtSec)))
            flushSoon()
        }
    }

    private fun dropSession() {
        deadlineJob?.cancel()
        session = null
    }

    /**
     * Schedules the scrobble for the moment the played time of the current
     * session reaches the threshold at which [listenQualifies] accepts it.
     */
    private fun rescheduleDeadline() {
        deadlineJob?.cancel()
        val s = session ?: return
        // Nothing is scheduled while paused; onIsPlayingChanged reschedules once playing resumes.
        if (s.submitted || s.playingSince == null) return
        // Radio always needs 4 minutes. A 200 s library track needs 100 s, a 10 min track needs
        // 240 s, and an unknown or sub-30 s duration needs 240 s.
        val threshold = when {
            s.isRadio -> EARLY_LISTEN_MS
            else -> s.durationMs?.takeIf { it >= MIN_LISTEN_MS }?.let { min(it / 2, EARLY_LISTEN_MS) } ?: EARLY_LISTEN_MS
        }
        val remaining = threshold - s.playedNow(clock())
        deadlineJob = scope.launch {
            // A negative remainder, when the threshold is already passed, fires at once.
            delay(remaining.coerceAtLeast(0))
            // The session may have ended or been replaced while waiting; endSession then owns
            // queuing, and the submitted flag stops a second listen.
            if (session !== s || s.submitted) return@launch
            if (listenQualifies(s.isRadio, s.durationMs, s.playedNow(clock()), false)) {
                // Set before queuing so a later endSession sees it and does not queue the same
                // listen again.
                s.submitted = true
                queue.add(QueueEntry.Listened(s.toListen(s.startedAtSec)))
                flushSoon()
            }
        }
    }

    private fun submitPlayingNow() {
        val s = session ?: return
        scope.launch(Dispatchers.IO) {
            val settings = ScrobbleSettings.state.value
            if (!settings.active) return@launch
            val msid = ListenBrainzClient(settings.token, clientId).playingNow(s.toListen(null))
            // A late reply must not attach its msid to a newer session.
            if (msid != null && session === s) s.msid = msid
        }
    }

    /** Launches a queue flush in the background; safe to call whenever. */
    private fun flushSoon() {
        scope.launch(Dispatchers.IO) { flush() }
    }

    private suspend fun flush() {
        // A flush already running makes this call a no-op. Entries added after its snapshot remain
        // queued, and the size check after commit schedules a retry for them.
        if (!flushMutex.tryLock()) return
        try {
            val settings = ScrobbleSettings.state.value
            if (!settings.connected) return
            val client = ListenBrainzClient(settings.token, clientId)
            val batch = queue.snapshot()
            if (batch.isEmpty()) return

            val listened = batch.filterIsInstance<QueueEntry.Listened>()
            val keptListened = mutableListOf<QueueEntry.Listened>()
            val loved = batch.filterIsInstance<QueueEntry.Loved>()
            val keptLoved = mutableListOf<QueueEntry.Loved>()
            var blocked: Int? = null

            if (listened.isNotEmpty()) {
                when (val r = client.submit(listened.map { it.listen })) {
                    is LbResult.Retry -> { blocked = r.afterSec ?: 60; keptListened += listened }
                    LbResult.Ok, LbResult.Drop -> {}
                }
            }
            // Loves are held back while the listens are waiting for a retry.
            if (blocked != null) {
                keptLoved += loved
            } else {
                for (l in loved) {
                    val mbid = client.lookupMbid(l.artist, l.title)
                    when (client.feedback(mbid, l.msid, l.score)) {
                        LbResult.Ok, LbResult.Drop -> {}
                        is LbResult.Retry -> { keptLoved += l; blocked = 60 }
                    }
                }
            }
            // Only entries that got a Retry are kept for the snapshotted batch; Ok and Drop
            // results are left out.
            queue.commit(batch, keptListened + keptLoved)
            if (queue.size() > 0) scheduleRetry(blocked)
        } finally {
            flushMutex.unlock()
        }
    }

    private fun scheduleRetry(afterSec: Int?) {
        // An already pending retry keeps its own delay.
        if (retryJob?.isActive == true) return
        // Clamped to 5 to 600 seconds. For example, 2 becomes 5000 ms, 1200 becomes 600000 ms, and
        // null becomes 60000 ms.
        val delayMs = (afterSec ?: 60).coerceIn(5, 600) * 1000L
        retryJob = scope.launch(Dispatchers.IO) {
            delay(delayMs)
            // Cleared before flushing, because this job is still active at that point and
            // scheduleRetry would otherwise refuse to start the next one.
            retryJob = null
            flush()
        }
    }

    companion object {
        @Volatile private var instance: Scrobbler? = null
        fun pokeFlush() { instance?.flushSoon() }
    }
}

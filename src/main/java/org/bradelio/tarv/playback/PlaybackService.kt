package org.bradelio.tarv.playback

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CacheBitmapLoader
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.bradelio.tarv.MainActivity
import org.bradelio.tarv.R
import org.bradelio.tarv.art.BrandCover
import org.bradelio.tarv.art.TarvBitmapLoader
import org.bradelio.tarv.model.EXTRA_RAW_ARTIST
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.record.RecorderService
import org.bradelio.tarv.scrobble.Scrobbler
import org.bradelio.tarv.sync.TrackOps
import org.bradelio.tarv.ui.StationStore

/**
 * Media3 session service: builds the player chain and the MediaSession with
 * a like button, shows the playback notification, and stops itself after a
 * long pause.
 */
@UnstableApi
class PlaybackService : MediaSessionService() {

    /**
     * SupervisorJob: one failing child does not cancel the other coroutines in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    var session: MediaSession? = null
    /** The pause auto-off stopped a running recording; retune the recorder
     * when playback resumes. */
    var recorderPausedOff = false
    private lateinit var switcher: StationSwitcher
    private lateinit var notifProvider: DefaultMediaNotificationProvider

    override fun onCreate() {
        super.onCreate()

        // The station store is needed before anything reads stations.
        StationStore.init(applicationContext)

        // Prepare the brand cover off the main thread.
        scope.launch(Dispatchers.IO) { BrandCover.bytes(applicationContext) }

        val factory = DefaultRenderersFactory(this)

        // true lets ExoPlayer manage audio focus with these attributes.
        val exo = ExoPlayer.Builder(this, factory)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()

        switcher = StationSwitcher(applicationContext) { exo }

        // Player chain: ExoPlayer → LoadingSanitizer → TarvPlayer. A stop
        // requested through TarvPlayer ends playback without killing the session.
        val sanitizedExo = LoadingSanitizer(exo)
        val tarvPlayer = TarvPlayer(sanitizedExo, switcher)
        // Dispatchers.Main, not immediate, so fullStop runs on a later main-loop pass rather than
        // inside the player's stop call. The player is not stopped again; only the queue is
        // cleared.
        tarvPlayer.onStopRequested = { scope.launch(Dispatchers.Main) { fullStop(stopPlayer = false) } }
        session = MediaSession.Builder(this, tarvPlayer)
            .setSessionActivity(mainActivityIntent())
            .setCallback(SessionCallback())
            .setCustomLayout(listOf(heartOutline))
            // Artwork comes through TarvBitmapLoader, cached.
            .setBitmapLoader(CacheBitmapLoader(TarvBitmapLoader(applicationContext)))
            .build()

        NowPlayingUpdater(applicationContext, exo, scope)
        Scrobbler(applicationContext, exo, scope)

        exo.addListener(object : Player.Listener {
            // Small icon per item: live for radio stations, library otherwise.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // notifProvider is assigned near the end of onCreate; this relies on transitions
                // arriving after that.
                notifProvider.setSmallIcon(
                    if (mediaItem?.mediaMetadata?.mediaType ==
                        MediaMetadata.MEDIA_TYPE_RADIO_STATION
                    ) R.drawable.ic_world_live else R.drawable.ic_world_library
                )
                // The heart button follows the item.
                refreshCustomLayout(mediaItem)
            }

            // Auto off on pause: after a minute (longer while a save is still
            // wanted) the recorder stops; if playback is still paused 15 minutes
            // after the pause began, the player stops and the queue is cleared.
            // Resuming cancels all of it.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Each play/pause change cancels the previous countdown, so at most one runs and
                // resuming aborts it at any stage.
                idleOffJob?.cancel()
                if (playWhenReady) { retuneRecorderIfNeeded() ; return }
                if (exo.mediaItemCount == 0) return // nothing queued (after Stop)
                // Monotonic clock, so the 15 minutes count from the pause itself, through all the
                // delays below, and are unaffected by wall-clock changes.
                val pausedAt = SystemClock.elapsedRealtime()
                idleOffJob = scope.launch {
                    delay(RECORDER_LINGER_MS)
                    // Wait while the recorder still wants to save, then a little more.
                    while (RecorderService.isSavingWanted) delay(15_000)
                    delay(5_000)
                    // Read before stopIfRunning, since the recording flag is expected to drop once
                    // the recorder stops.
                    recorderPausedOff = RecorderService.state.value.recording
                    RecorderService.stopIfRunning()
                    // Time still owed to the 15-minute limit. If the linger, save waits and 5 s
                    // took 80 s, left = 900 000 − 80 000 = 820 000 ms. If saves ran past 15
                    // minutes, it is clamped to 0 and the stop follows at once.
                    val left = (PAUSE_OFF_MS - (SystemClock.elapsedRealtime() - pausedAt))
                        .coerceAtLeast(0)
                    delay(left)
                    // Still paused → stop the player and clear the queue.
                    if (session?.player?.playWhenReady == false) fullStop(stopPlayer = true)
                }
            }
        })

        // Follow the recorder state: a new like on a likeable item shows the
        // filled heart; a new track title refreshes the button for the item.
        scope.launch {
            // Seeded with current values so the StateFlow's initial replay is not taken as a new
            // like or title.
            var lastLiked = RecorderService.state.value.liked
            var lastTitle = RecorderService.state.value.nowTitle
            RecorderService.state.collect { s ->
                if (s.liked > lastLiked && likeAvailable(session?.player?.currentMediaItem)) {
                    session?.setCustomLayout(listOf(heartFilled))
                } else if (s.nowTitle != lastTitle) {
                    refreshCustomLayout(session?.player?.currentMediaItem)
                }
                lastLiked = s.liked
                lastTitle = s.nowTitle
            }
        }

        // Default small icon; replaced per item on each transition.
        notifProvider = DefaultMediaNotificationProvider.Builder(this)
            .setChannelId("tarv_playback")
            .setChannelName(R.string.playback_channel)
            .build().also { it.setSmallIcon(R.drawable.ic_launcher_monochrome) }
        // Set before onCreate returns so the first notification uses this channel and icon.
        setMediaNotificationProvider(notifProvider)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return session
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start without a session has nothing to play: stop right away.
        super.onStartCommand(intent, flags, startId)
        if (session == null) {
            // Stops only if startId is the latest start, so a newer start is not cancelled.
            stopSelf(startId)
        }
        // Not sticky: the service should not be restarted without a session.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // App swiped from recents → full stop (player + recorder + service).
        fullStop(stopPlayer = true, killNow = true)
    }

    private fun fullStop(stopPlayer: Boolean, killNow: Boolean = false) {
        RecorderService.stopIfRunning()
        // Stop → empty queue: nothing is left to resume until a new pick.
        session?.player?.apply {
            if (stopPlayer) stop()
            // The queue is cleared even when the player is not stopped, so nothing is left to
            // resume.
            clearMediaItems()
        }
        if (killNow) {
            // Full stop: release player and session, cancel the notification.
            session?.run { player.release(); release() }
            session = null
            // The provider built here keeps DefaultMediaNotificationProvider's default id.
            getSystemService(NotificationManager::class.java).cancel(DefaultMediaNotificationProvider.DEFAULT_NOTIFICATION_ID)
        }
        // Otherwise the session survives.
        stopSelf()
    }

    override fun onDestroy() {
        // Cancels the pause countdown and the recorder-state collector with it.
        scope.cancel()
        session?.run { player.release(); release() }
        session = null
        super.onDestroy()
    }

    private var idleOffJob: Job? = null

    /**
     * MAIN + LAUNCHER matches the launcher intent for MainActivity. FLAG_IMMUTABLE is required for
     * PendingIntents on Android 12+.
     */
    private fun mainActivityIntent(): PendingIntent = PendingIntent.getActivity(
        this, 0,
        Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
        },
        PendingIntent.FLAG_IMMUTABLE,
    )

    private val likeCommand = SessionCommand(CMD_LIKE, Bundle.EMPTY)
    // All three buttons send the same like command; the handler decides by item.
    private val heartOutline = CommandButton.Builder(CommandButton.ICON_HEART_UNFILLED)
        .setDisplayName("Like").setSessionCommand(likeCommand).build()
    val heartFilled = CommandButton.Builder(CommandButton.ICON_HEART_FILLED)
        .setDisplayName("Saved").setSessionCommand(likeCommand).build() // on the liked track
    // On a library track: removes it from the library.
    val heartLibrary = CommandButton.Builder(CommandButton.ICON_HEART_FILLED)
        .setDisplayName("Remove from library").setSessionCommand(likeCommand).build()

    private inner class SessionCallback : MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): MediaSession.ConnectionResult {
            // The custom like command in addition to the defaults.
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                .add(likeCommand).build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands).build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            // Only the like command is handled; all other custom actions are rejected.
            if (customCommand.customAction != CMD_LIKE) {
                return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
            }
            val item = session.player.currentMediaItem
            // A recordable station: like the current recording.
            if (likeAvailable(item)) {
                RecorderService.like()
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            // A library track: unheart it (trash + unlove); anything else is
            // not supported.
            val libTrack = item?.takeIf { it.mediaMetadata.mediaType ==
                MediaMetadata.MEDIA_TYPE_MUSIC }?.mediaId?.toLongOrNull()
            if (libTrack != null && item != null) {
                val metadata = item.mediaMetadata
                // Artist prefers the raw value in extras, else the display artist; missing values
                // become empty strings.
                TrackOps.unheart(
                    this@PlaybackService, libTrack,
                    artist = metadata.extras?.getString(EXTRA_RAW_ARTIST)
                        ?: metadata.artist?.toString().orEmpty(),
                    title = metadata.title?.toString().orEmpty(), onNeedConsent = {
                        toast("Open TARV to delete this track")
                    },
                ) { ok ->
                    toast(if (ok) "Moved to trash · unloved" else "Couldn't delete")
                }
                // Success is returned before unheart finishes; the outcome is reported only by
                // toast.
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
        }
    }

    companion object {
        private const val CMD_LIKE = "app.tarv.LIKE"

        // While paused, the recorder lingers this long, then waits for
        // pending saves before it stops.
        private const val RECORDER_LINGER_MS = 60_000L
        // Paused this long after the pause began: playback stops.
        private const val PAUSE_OFF_MS = 15 * 60_000L
    }

    /** Like is available for radio-station items, unless the station is known
     * and not recordable. */
    internal fun likeAvailable(item: MediaItem?): Boolean {
        if (item == null) return false
        if (item.mediaMetadata.mediaType !=
            MediaMetadata.MEDIA_TYPE_RADIO_STATION) return false
        // Stations not in the store count as recordable.
        val station = StationStore.all.value
            .firstOrNull { it.url == item.mediaId }
        return station == null || station.recordable
    }

    /** Custom layout for the item: the like heart where liking is available,
     * the library heart on library tracks, nothing otherwise. */
    internal fun refreshCustomLayout(item: MediaItem?) {
        session?.setCustomLayout(when {
            likeAvailable(item) -> listOf(heartOutline)
            item?.mediaMetadata?.mediaType ==
                MediaMetadata.MEDIA_TYPE_MUSIC ->
                listOf(heartLibrary)
            else -> emptyList()
        })
    }

    private fun retuneRecorderIfNeeded() {
        // Cleared first: at most one retune per auto-off.
        if (!recorderPausedOff) return
        recorderPausedOff = false
        // Already recording again: nothing to retune.
        if (RecorderService.state.value.recording) return
        val item = session?.player?.currentMediaItem ?: return
        if (!likeAvailable(item)) return
        // Prefer the stored station; otherwise build a minimal one from the item.
        val st = StationStore.all.value.firstOrNull { it.url == item.mediaId }
            ?: RadioStation(item.mediaMetadata.station?.toString() ?: "", item.mediaId, "mp3")
        RecorderService.tune(this, st)
    }

    private fun toast(msg: String) {
        // Posted on the main scope so a toast can be raised from any caller thread; dropped once
        // the scope is cancelled.
        scope.launch {
            Toast.makeText(this@PlaybackService, msg, Toast.LENGTH_SHORT).show()
        }
    }
}

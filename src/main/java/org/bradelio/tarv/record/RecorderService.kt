package org.bradelio.tarv.record

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.bradelio.tarv.MainActivity
import org.bradelio.tarv.R
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.util.Haptics

/**
 * Foreground service that owns the tune session. While it runs, a Ripper stays
 * attached to the station and records it; it is started and stopped through the
 * companion's [tune] and [stop]. The UI observes [state].
 */
class RecorderService : Service() {

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var ripper: Ripper? = null
    private var ripJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    init {
        // Set before onCreate, so the companion can reach this instance as soon as it is
        // constructed. Cleared in onDestroy.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        // Keep the CPU on while the stream is being recorded.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Not reference-counted, so one release frees the lock however many times tune() acquired
        // it.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tarv:recorder").apply { setReferenceCounted(false) }
        // Keep WiFi from power-saving mid-stream.
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "tarv:recorder").apply { setReferenceCounted(false) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_TUNE -> {
                val s = RadioStation(
                    name = intent.getStringExtra(EXTRA_NAME) ?: "",
                    url = intent.getStringExtra(EXTRA_URL) ?: "",
                    codec = intent.getStringExtra(EXTRA_CODEC) ?: "mp3",
                    favicon = intent.getStringExtra(EXTRA_FAVICON),
                )
                // Goes before tune() because a service started with startForegroundService must
                // call startForeground promptly.
                startForegroundNotif(s.name)
                tune(s)
            }
            ACTION_STOP -> {
                // Started with startForegroundService as well, so it too must call startForeground
                // before it stops, even when it was started just to stop.
                startForegroundNotif("")
                stopTune()
                stopSelf()
            }
        }
        // If the process is killed, the session is not restarted, so no tune resumes without an
        // explicit request.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun tune(station: RadioStation) {
        // Retuning replaces the previous ripper, so at most one records at a time.
        stopRipper()
        wakeLock?.takeIf { !it.isHeld }?.acquire()
        wifiLock?.takeIf { !it.isHeld }?.acquire()

        // A new RecorderUiState, so the saved, liked and notice values from the previous station
        // reset to their defaults.
        _state.value = RecorderUiState(station = station.name, recording = true)

        val r = Ripper(
            context = applicationContext,
            station = station,
            scope = scope,
            finalizer = Finalizer(applicationContext),
        ).apply {
            onTitle = { t -> _state.update { it.copy(nowTitle = t) } }
            // The saved-file argument is ignored. Only the count is shown.
            onSaved = { _ -> _state.update { it.copy(saved = it.saved + 1) } }
            onNoMeta = { name ->
                _state.update { it.copy(notice = "Recording unavailable: \"$name\" has no track metadata") }
            }
        }
        ripper = r
        ripJob = scope.launch { r.run() }
    }

    /** Stop the current ripper and detach it from the service. */
    private fun stopRipper() {
        // Tells the ripper to stop and also cancels its coroutine. Either alone could leave it
        // running.
        ripper?.requestStop()
        ripJob?.cancel()
        ripper = null
        ripJob = null
    }

    /** Release the session's locks and clear the UI state. Safe to call repeatedly. */
    private fun stopTune() {
        stopRipper()
        // Guarded by isHeld and runCatching, so a repeat call or a failed release does not throw
        // out of stopTune.
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        runCatching { wifiLock?.takeIf { it.isHeld }?.release() }
        _state.value = RecorderUiState()
        // Also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun startForegroundNotif(stationName: String) {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Recording", NotificationManager.IMPORTANCE_LOW)
        )
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .apply { action = Intent.ACTION_MAIN; addCategory(Intent.CATEGORY_LAUNCHER) },
            PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("TARV — recording")
            .setContentText(stationName)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
        startForeground(NOTIF_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }

    override fun onDestroy() {
        stopTune()
        // Runs after stopTune so the ripper is told to stop first; any coroutines still in the
        // scope are then cancelled.
        scope.cancel()
        instance = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "tarv_recorder"
        private const val NOTIF_ID = 42
        private const val ACTION_TUNE = "org.bradelio.tarv.TUNE"
        private const val ACTION_STOP = "org.bradelio.tarv.STOP"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_URL = "url"
        private const val EXTRA_CODEC = "codec"
        private const val EXTRA_FAVICON = "favicon"

        // ── Live state, read by the UI ────────────────────────────────────
        private val _state = MutableStateFlow(RecorderUiState())
        val state: StateFlow<RecorderUiState> = _state

        /** The live service instance — lets [like] reach the running ripper. */
        @Volatile
        private var instance: RecorderService? = null

        fun tune(ctx: android.content.Context, station: RadioStation) {
            ctx.startForegroundService(
                Intent(ctx, RecorderService::class.java).apply {
                    action = ACTION_TUNE
                    putExtra(EXTRA_NAME, station.name)
                    putExtra(EXTRA_URL, station.url)
                    putExtra(EXTRA_CODEC, station.codec)
                    // A null favicon is passed through as is. A missing codec is read back as
                    // "mp3".
                    putExtra(EXTRA_FAVICON, station.favicon)
                }
            )
        }

        fun stop(ctx: android.content.Context) {
            // Sent even when the service is not running, which starts it just to stop.
            // stopIfRunning avoids creating it.
            ctx.startForegroundService(
                Intent(ctx, RecorderService::class.java).apply { action = ACTION_STOP }
            )
        }

        /** Stop the service only if it's running — for callers that shouldn't create it. */
        fun stopIfRunning() {
            // Does nothing when no instance is alive.
            instance?.run {
                stopTune()
                stopSelf()
            }
        }

        /** Whether the running ripper wants to save what it is recording. */
        val isSavingWanted: Boolean
            get() = instance?.ripper?.savingWanted() == true

        /** Like the currently-playing track, count it and give haptic feedback. */
        fun like() {
            val svc = instance ?: return
            val r = svc.ripper ?: return
            // Uses the ripper's title at the moment of the call.
            r.like(r.currentTitle)
            _state.update { it.copy(liked = it.liked + 1) }
            Haptics.like(svc.applicationContext)
        }
    }
}

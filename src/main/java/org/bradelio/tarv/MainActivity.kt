/*
 * Starts the app's single screen. It initializes the station, scrobble, collector and sync stores,
 * starts the background token, favorites and auto syncs, connects a playback connection, and
 * composes MainScreen under a dark Material theme drawn from TarvColors. The connection is created
 * in onCreate and released in onDestroy, so it lives exactly as long as the activity.
 */
package org.bradelio.tarv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import org.bradelio.tarv.discover.CollectorAccount
import org.bradelio.tarv.discover.FavoritesSync
import org.bradelio.tarv.discover.LbTokenSync
import org.bradelio.tarv.playback.PlaybackConnection
import org.bradelio.tarv.scrobble.ScrobbleSettings
import org.bradelio.tarv.sync.SyncAuto
import org.bradelio.tarv.sync.SyncSettings
import org.bradelio.tarv.ui.MainScreen
import org.bradelio.tarv.ui.StationStore
import org.bradelio.tarv.ui.TarvColors
import org.bradelio.tarv.ui.TarvTypography

/**
 * The launcher activity: loads the stores, starts the background syncs, connects the one
 * [PlaybackConnection] to the playback service and shows the [MainScreen].
 */
class MainActivity : ComponentActivity() {
    /** The UI's connection to PlaybackService; released with the activity. */
    lateinit var playback: PlaybackConnection
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StationStore.init(this); ScrobbleSettings.init(this); CollectorAccount.init(this); SyncSettings.init(this)
        LbTokenSync.start(this); FavoritesSync.start(this); SyncAuto.start(this)
        // The connection is connected here, before composition, and MainScreen receives this same
        // instance.
        playback = PlaybackConnection(this).also { it.connect() }
        setContent {
            // Surface and surfaceContainerHigh both map to the panel colour, so raised containers
            // look like plain surfaces.
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = TarvColors.accent, secondary = TarvColors.radioCyan, error = TarvColors.heart,
                    background = TarvColors.bg, surface = TarvColors.panel, surfaceContainerHigh = TarvColors.panel,
                    onBackground = TarvColors.onBg, onSurface = TarvColors.onBg, onSurfaceVariant = TarvColors.dim,
                ),
                typography = TarvTypography,
            ) { MainScreen(playback) }
        }
    }

    override fun onDestroy() {
        // The playback connection is released before the superclass teardown, so the service link
        // ends with the activity.
        playback.release()
        super.onDestroy()
    }
}

/*
 * Drives the real PlaybackService and NowPlayingUpdater against two local servers: an ICY stream
 * server that plays a list of titles and a cover-art server whose base URL goes in the
 * tarv.coverart.base system property. The tests check that stream titles reach the session item,
 * NowPlaying and the notification together with the song's cover. They also check that a
 * controller hops between saved stations, that stop clears the queue, that a long pause turns
 * playback off and that removing the task releases the session. A third test checks that a station
 * id or a cover arriving late never overwrites a newly chosen station. Each resource a test opens
 * is added to cleanups, and tearDown runs that list in reverse before closing the cover server.
 */
package org.bradelio.tarv.playback

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.app.Notification
import android.app.NotificationManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.bradelio.tarv.art.BrandCover
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.stubs.CoverArtServer
import org.bradelio.tarv.stubs.IcyStreamServer
import org.bradelio.tarv.ui.StationStore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A fresh cover server for each test instance; tearDown closes it after the cleanups ran.
     */
    private val covers = CoverArtServer()
    private val cleanups = mutableListOf<() -> Unit>()

    @Before fun setUp() { System.setProperty("tarv.coverart.base", covers.base) }

    @After fun tearDown() {
        // Reverse order undoes later resources (connections, controllers) before the service and
        // servers they use; runCatching keeps one failing cleanup from skipping the rest.
        cleanups.asReversed().forEach { runCatching(it) }
        covers.close()
        System.clearProperty("tarv.coverart.base")
    }

    /**
     * Polls like the library test but allows 30 s by default; the first test passes 60 s because
     * it waits for two titles to air in turn.
     */
    private fun idleUntil(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /**
     * trackMs is handed to the server together with the titles; the first test passes 4 s so both
     * titles come round within the wait, while the default of 60 s keeps a single title on air.
     */
    private fun stream(vararg titles: String, trackMs: Long = 60_000) =
        IcyStreamServer(titles.toList(), trackMs).also { s -> cleanups += { s.close() } }

    /** Creates the real PlaybackService and lets session tokens bind to it. */
    private fun startService(): PlaybackService {
        val sc = Robolectric.buildService(PlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            sc.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        cleanups += { sc.destroy() }
        return sc.get()
    }

    /**
     * Wraps one IcyInfo whose raw bytes are the ICY form StreamTitle='<title>'; and whose title
     * field is the same text, with no URL, as the player would deliver it to onMetadata.
     */
    private fun icy(title: String) = Metadata(IcyInfo("StreamTitle='$title';".toByteArray(), title, null))

    @Test fun streamTitlesBecomeItemMetadataWithCoverArt() {
        val songs = listOf("Nina Vale" to "Copper Sky", "Otto Brand" to "Low Tide")
        // Maps each song to the colour the cover server returns for it, so a cover can later be
        // told apart by its centre pixel.
        val colors = songs.associateWith { (a, t) -> covers.addSong(a, t) }
        startService()
        val radio = stream(*songs.map { "${it.first} - ${it.second}" }.toTypedArray(), trackMs = 4_000)
        val station = RadioStation("Local Test FM", radio.url, "mp3")
        // Saving the station makes it one of the known stations, not a loose URL.
        StationStore.add(station)
        val conn = PlaybackConnection(app)
        cleanups += { conn.release() }
        conn.playStation(station)

        // The brand cover is the fallback artwork, so artwork equal to it is skipped when looking
        // for a song's cover.
        val brand = BrandCover.bytes(app)
        val covered = mutableSetOf<Pair<String, String>>()
        val onAir = mutableSetOf<NowPlaying>()
        idleUntil("both stream titles with their covers", 60_000) {
            // startedAtMs is zeroed so the set keeps one entry per song whatever its start time.
            NowPlayingUpdater.now.value?.let { onAir += it.copy(startedAtMs = 0) }
            val item = conn.current ?: return@idleUntil false
            val md = item.mediaMetadata
            // Keeps polling while the item title is no known song, such as before the first title
            // arrives.
            val song = songs.firstOrNull { it.second == md.title?.toString() } ?: return@idleUntil false
            // The item seen through the session: station URL as id, "ARTIST — Title" as artist.
            assertEquals(station.url, item.mediaId)
            assertEquals(station.name, md.displayTitle.toString())
            // Artist shown as the upper-cased artist, an em dash, then the title: artist "Ab Cd"
            // and title "Ef" give "AB CD — Ef".
            assertEquals("${song.first.uppercase()} — ${song.second}", md.artist.toString())
            val art = md.artworkData
            if (art != null && !art.contentEquals(brand)) {
                val bmp = BitmapFactory.decodeByteArray(art, 0, art.size)
                // The stand-in's 600 px rendition, in this song's colour (JPEG: near, not exact).
                if (bmp.width == 600 && near(bmp.getPixel(300, 300), colors.getValue(song))) covered += song
            }
            covered.size == songs.size
        }
        // Both songs appeared on air, with station name and URL, artist and title split from the
        // stream title.
        assertEquals(songs.map { (a, t) -> NowPlaying(station.name, station.url, a, t, 0) }.toSet(), onAir)
        assertTrue(conn.isPlaying)
        // The notification shows the song and, as its large icon, the song's cover.
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        idleUntil("notification with the cover") {
            val n = nm.allNotifications.lastOrNull() ?: return@idleUntil false
            val song = songs.firstOrNull { it.second == n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() }
            // Polls until the large icon loads as a BitmapDrawable; any other drawable counts as
            // no icon yet.
            val icon = (n.getLargeIcon()?.loadDrawable(app) as? BitmapDrawable)?.bitmap
            song != null && icon != null && n.extras.getCharSequence(Notification.EXTRA_TEXT).toString() ==
                "${song.first.uppercase()} — ${song.second}" &&
                near(icon.getPixel(icon.width / 2, icon.height / 2), colors.getValue(song))
        }
    }

    /**
     * Compares the low three bytes of the two colours (blue, green, red), each within 12; alpha is
     * ignored. For 0xFF102030 against 0x0F1E2C the differences are 4, 2 and 1, so they are near.
     */
    private fun near(argb: Int, rgb: Int) = (0..2).all { i ->
        Math.abs((argb shr (8 * i) and 0xFF) - (rgb shr (8 * i) and 0xFF)) <= 12
    }

    @Test fun controllerHopsStationsStopsAndTurnsOff() {
        val svc = startService()
        val radio = stream("Nina Vale - Copper Sky")
        // Three stations on the same local server, the URL suffixes "", "stream" and "?c" keeping
        // their ids apart.
        val st = listOf("A" to "", "B" to "stream", "C" to "?c").map { (n, p) -> RadioStation("Local $n", radio.url + p, "mp3") }
        // Only local stations: a hop must never reach a seed station's outside host.
        StationStore.replaceAll(st)
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        idleUntil("controller") { future.isDone }
        val c = future.get()
        cleanups += { c.release() }
        // The preferences file where each hop must store last_station_url.
        val prefs = app.getSharedPreferences("tarv", Context.MODE_PRIVATE)

        // A stream that is no saved station: next falls back to the first station.
        c.setMediaItem(RadioStation("Elsewhere", radio.url + "?x", "mp3").toLiveMediaItem(app)); c.prepare(); c.play()
        // Hops only once the session offers seek-to-next for the live item.
        idleUntil("seek commands on a live item") { c.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT) }
        // Expected indices: next from an unknown item gives 0; previous from 0 wraps to 2;
        // previous gives 1; next gives 2; next from the last wraps to 0.
        val hops = listOf<Pair<() -> Unit, Int>>(
            { c.seekToNext() } to 0, { c.seekToPrevious() } to 2, { c.seekToPrevious() } to 1,
            { c.seekToNext() } to 2, { c.seekToNext() } to 0,
        )
        for ((hop, want) in hops) {
            hop()
            idleUntil("station ${st[want].name}") { c.currentMediaItem?.mediaId == st[want].url }
            // A hop replaces the item rather than adding one, so the count stays 1.
            assertEquals(1, c.mediaItemCount)
            assertEquals(st[want].name, c.mediaMetadata.station.toString())
            assertEquals(st[want].url, prefs.getString("last_station_url", null))
        }
        idleUntil("playing") { c.isPlaying }

        // Stop from the session (notification, controller): the queue is cleared.
        c.stop()
        // Stop clears the queue instead of keeping the station loaded.
        idleUntil("empty queue") { c.mediaItemCount == 0 }
        assertNull(c.currentMediaItem)

        // Paused for 15 minutes, playback turns itself off (at 14 the station is still loaded).
        c.setMediaItem(st[1].toLiveMediaItem(app)); c.prepare(); c.play()
        idleUntil("playing again") { c.isPlaying }
        c.pause()
        idleUntil("session paused") { svc.session?.player?.playWhenReady == false }
        // Simulated time: at 14 minutes paused the item is still there; 2 more minutes pass the 15
        // minute limit and the queue empties.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        assertEquals(st[1].url, c.currentMediaItem?.mediaId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        idleUntil("auto-off") { c.mediaItemCount == 0 }

        // Swiping the task away stops everything: the session is released, the controller cut off.
        svc.onTaskRemoved(null)
        assertNull(svc.session)
        idleUntil("controller disconnected") { !c.isConnected }
    }

    @Test fun stationIdShowsNoCardAndLateCoverStaysOffNewStation() {
        covers.addSong("Nina Vale", "Copper Sky")
        // The cover is held back 1.5 s so the station can change while it is still loading.
        covers.artDelayMs = 1_500
        // The updater runs on its own ExoPlayer and a Main.immediate scope, with no service;
        // cleanups release the player and cancel the scope.
        val player = ExoPlayer.Builder(app).build().also { p -> cleanups += { p.release() } }
        val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob()).also { s -> cleanups += { s.cancel() } }
        val updater = NowPlayingUpdater(app, player, scope)
        val harbor = RadioStation("Harbor Lights 127", "http://127.0.0.1:9/harbor", "mp3")
        val next = RadioStation("Next Station", "http://127.0.0.1:9/next", "mp3")
        // Items are only set, never prepared, so nothing is streamed; only the metadata path runs.
        player.setMediaItem(harbor.toLiveMediaItem(app))
        shadowOf(Looper.getMainLooper()).idle()

        updater.onMetadata(icy("Otto Brand - Low Tide"))
        // An ordinary stream title fills NowPlaying.
        assertEquals("Low Tide", NowPlayingUpdater.now.value?.title)
        // The station's own name as a title is no song: the card goes, the item shows the text.
        updater.onMetadata(icy("Harbor Lights - 127"))
        // The title repeats the station name "Harbor Lights 127", so NowPlaying is cleared and the
        // item's title becomes the text after the dash, "127".
        assertNull(NowPlayingUpdater.now.value)
        idleUntil("station id on the item") { player.currentMediaItem?.mediaMetadata?.title?.toString() == "127" }

        // A cover still loading when the station changes must not land on the new station.
        updater.onMetadata(icy("Nina Vale - Copper Sky"))
        // Switching only once the cover search was made means the fetch is already under way when
        // the station changes.
        idleUntil("cover search") { covers.searched.any { it.startsWith("Nina Vale") } }
        player.setMediaItem(next.toLiveMediaItem(app))
        // The delayed cover was served after the switch; the following second of real time gives
        // it room to be applied, wrongly, before the checks.
        idleUntil("late cover served") { covers.artServed.get() == 1 }
        val settle = System.currentTimeMillis() + 1_000
        idleUntil("settle") { System.currentTimeMillis() > settle }
        val md = player.currentMediaItem!!.mediaMetadata
        assertEquals(next.url, player.currentMediaItem!!.mediaId)
        assertEquals(next.name, md.title.toString())
        // The new station keeps the brand cover and no NowPlaying appears.
        assertArrayEquals(BrandCover.bytes(app), md.artworkData)
        assertNull(NowPlayingUpdater.now.value)
    }
}

/*
 * Checks the library built from MediaStore audio rows and the actions on it, running against the
 * real PlaybackService under Robolectric. It covers grouping tracks by station (including by
 * alias), queue playback that wraps, the OTHERS view, hearts that trash tracks and send
 * ListenBrainz unloves, deletes of unknown ids, and the once-a-day consent for pending trash.
 * Every test starts from the four rows inserted in setUp: three owned by the two configured
 * stations, one of them through an alias, and one from another package whose album matches no
 * station. Tests that play anything call startService first so a PlaybackConnection or
 * MediaController can bind, then poll with idleUntil. tearDown undoes the service, the
 * ListenBrainz server, its base-URL property and the scrobble login.
 */
package org.bradelio.tarv.library

import android.app.Application
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import org.bradelio.tarv.index.MediaStoreIndexer
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.Track
import org.bradelio.tarv.playback.PlaybackConnection
import org.bradelio.tarv.playback.PlaybackService
import org.bradelio.tarv.playback.toMediaItem
import org.bradelio.tarv.scrobble.ScrobbleQueue
import org.bradelio.tarv.scrobble.ScrobbleSettings
import org.bradelio.tarv.stubs.ListenBrainzServer
import org.bradelio.tarv.stubs.MediaStoreProvider
import org.bradelio.tarv.sync.PendingTrash
import org.bradelio.tarv.sync.TombstoneJournal
import org.bradelio.tarv.sync.TrackOps
import org.bradelio.tarv.ui.OTHERS
import org.bradelio.tarv.ui.OverlayMode
import org.bradelio.tarv.ui.TrashLifecycleBlock
import org.bradelio.tarv.ui.enterOthers
import org.bradelio.tarv.ui.ownerOf
import org.bradelio.tarv.ui.stationOwns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The library over the MediaStore stand-in: two stations' tracks and one of a station that is gone. */
@OptIn(UnstableApi::class)
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The alias lets rows filed under the station's former album name count as this station's,
     * though the two names share no word.
     */
    private val drone = RadioStation("SomaFM Drone Zone", "http://127.0.0.1:1/drone", "mp3", aliases = listOf("Deep Space One"))
    private val jazz = RadioStation("Jazz FM", "http://127.0.0.1:1/jazz", "mp3")
    private val stations = listOf(drone, jazz)
    /**
     * Set only by startService, so tearDown destroys a service only in tests that built one.
     */
    private var service: ServiceController<PlaybackService>? = null

    @Before fun setUp() {
        // Must run before any add: it registers MediaStoreProvider under MediaStore.AUTHORITY, so
        // the test's inserts and MediaStoreIndexer's queries reach the same rows.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        add("SomaFM Drone Zone 128k", "Stars", "Calm Drift")
        add("Deep Space One", "Orbit", "Low Hum")          // the drone station's old name (alias)
        add("Jazz FM", "Miles", "Blue Line")
        // A different owner package makes this a foreign file: trashing it goes through a user
        // consent request, as the heart and pending-trash tests show. Its album names no
        // configured station, so it lands under OTHERS.
        add("Polka Heaven", "Yankovic", "Accordion", owner = "com.other.player") // station gone
    }

    /**
     * Created only by the heart test; null elsewhere, so tearDown's close is skipped.
     */
    private var lbServer: ListenBrainzServer? = null

    @After fun tearDown() {
        service?.destroy()
        lbServer?.close()
        System.clearProperty("tarv.listenbrainz.base")
        ScrobbleSettings.disconnect(app)
    }

    /**
     * Inserts one audio row into the external_primary volume and returns its id parsed from the
     * URI the resolver hands back; the !! fails the test if the insert yields no URI. rel defaults
     * to Music/TARV/radio/<album>, the folder the indexer lists, and the display name is "<artist>
     * - <title>.mp3".
     */
    private fun add(album: String, artist: String, title: String, owner: String? = null, rel: String = "Music/TARV/radio/$album"): Long {
        val cv = ContentValues().apply {
            put(MediaStore.Audio.Media.RELATIVE_PATH, rel)
            put(MediaStore.Audio.Media.DISPLAY_NAME, "$artist - $title.mp3")
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
            put(MediaStore.Audio.Media.ALBUM, album); put(MediaStore.Audio.Media.ARTIST, artist)
            put(MediaStore.Audio.Media.TITLE, title)
            owner?.let { put(MediaStore.Audio.Media.OWNER_PACKAGE_NAME, it) }
        }
        return ContentUris.parseId(app.contentResolver.insert(MediaStore.Audio.Media.getContentUri("external_primary"), cv)!!)
    }

    /**
     * Re-queries on every call, so assertions after a trash or delete see the current rows.
     */
    private fun library(): List<Track> = MediaStoreIndexer(app.contentResolver).query()
    /**
     * first throws NoSuchElementException when no track has that title.
     */
    private fun byTitle(t: String) = library().first { it.title == t }

    /**
     * Each pass advances the main looper by 10 ms of simulated time, then sleeps 2 ms of real time
     * so work on other threads (session, HTTP) can move. The 10 s limit is wall-clock time,
     * checked with check, so a stuck condition fails with the awaited step named.
     */
    private fun idleUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(2)
        }
    }

    /** The real PlaybackService, bound so a MediaController (and PlaybackConnection) can reach it. */
    private fun startService(): PlaybackService {
        // Only create is called, not start; the controller is kept in service so tearDown can
        // destroy it.
        val sc = Robolectric.buildService(PlaybackService::class.java).create().also { service = it }
        // Without this, binding to PlaybackService would find nothing: the binder returned for the
        // session interface is registered under the service's ComponentName so MediaController and
        // PlaybackConnection connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), sc.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        return sc.get()
    }

    /**
     * Reads titles straight from the session player inside the service, not through a controller,
     * so the result reflects the service's own queue; session!! throws once the session is
     * released.
     */
    private fun queueTitles(svc: PlaybackService): List<String> = svc.session!!.player.let { p ->
        (0 until p.mediaItemCount).map { p.getMediaItemAt(it).mediaMetadata.title.toString() }
    }

    @Test fun listsTracksUnderTheirStationsAndOthers() {
        // Indexed only if the indexer ignored the Music/TARV/ path; the assertion below that jazz
        // holds only "Blue Line" shows it is left out.
        add("Jazz FM", "Elsewhere", "Not Ours", rel = "Music/Other")   // outside Music/TARV/
        val trashed = add("Jazz FM", "Gone", "Trashed")
        // Sets IS_TRASHED to 1 through the "external" volume URI; the row stays but must not be
        // listed.
        app.contentResolver.update(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri("external"), trashed),
            ContentValues().apply { put(MediaStore.Audio.Media.IS_TRASHED, 1) }, null, null)

        val tracks = library()
        // Keys each title by the owning station's name, or by OTHERS.name when ownerOf finds no
        // station among the two configured ones.
        val byStation = tracks.groupBy({ ownerOf(it.station, stations)?.name ?: OTHERS.name }, { it.title })
        assertEquals(setOf("Calm Drift", "Low Hum"), byStation[drone.name]?.toSet())
        assertEquals(listOf("Blue Line"), byStation[jazz.name])
        assertEquals(listOf("Accordion"), byStation[OTHERS.name])
        // Exactly three groups: drone, jazz and OTHERS, so neither extra row formed a group of its
        // own.
        assertEquals(3, byStation.size)
        // Ownership by alias only: the old name shares no word with the new one.
        assertTrue(stationOwns("Deep Space One", drone.name, drone.aliases))
        assertFalse(stationOwns("Deep Space One", drone.name))
    }

    @Test fun playsAStationsTracksAsAQueueThatWrapsAtTheEnd() {
        val svc = startService()
        val conn = PlaybackConnection(app)
        // Sorting by title fixes the queue order as "Calm Drift", "Low Hum", which the index
        // checks below rely on.
        val mine = library().filter { stationOwns(it.station, drone.name, drone.aliases) }.sortedBy { it.title }
        conn.playQueue(mine.map { it.toMediaItem() }, 0)
        // Both conditions are needed: the service's player gets the items before the connection
        // learns of the current item, and conn.current is read next.
        idleUntil("the queue") { svc.session!!.player.mediaItemCount == 2 && conn.current != null }
        assertEquals(listOf("Calm Drift", "Low Hum"), queueTitles(svc))
        // The item's extras keep the row's unaltered artist under "tarv.raw_artist".
        assertEquals("Stars", conn.current!!.mediaMetadata.extras!!.getString("tarv.raw_artist"))

        conn.next()
        idleUntil("the second item") { svc.session!!.player.currentMediaItemIndex == 1 }
        conn.next()   // next on the last library item wraps to the first
        idleUntil("the wrap") { svc.session!!.player.currentMediaItemIndex == 0 }
        conn.release()
    }

    /**
     * Starts from jazz in LIVE mode; enterOthers must queue only tracks no configured station
     * owns, then switch the current station to OTHERS and the mode to LIBRARY.
     */
    @Test fun othersPlaysOnlyTracksNoStationOwns() {
        val svc = startService()
        val conn = PlaybackConnection(app)
        val cur = mutableStateOf<RadioStation?>(jazz)
        val mode = mutableStateOf(OverlayMode.LIVE)
        enterOthers(app, conn, mutableStateOf(library()), mutableStateOf(stations), cur, mode)
        idleUntil("the others queue") { svc.session!!.player.mediaItemCount > 0 }
        assertEquals(listOf("Accordion"), queueTitles(svc))
        assertEquals(OTHERS, cur.value)
        assertEquals(OverlayMode.LIBRARY, mode.value)
        conn.release()
    }

    @Test fun heartRemovesFromQueueTrashesAndUnloves() {
        val lb = ListenBrainzServer(mapOf("lb-token" to "listener")).also { lbServer = it }
        // Sends the ListenBrainz client to the local server; tearDown clears the property again.
        System.setProperty("tarv.listenbrainz.base", lb.base)
        // Each recording id returned here is later matched against the recording_mbid of the
        // feedback the server receives.
        val drift = lb.addRecording("Stars", "Calm Drift")
        val accordion = lb.addRecording("Yankovic", "Accordion")
        val svc = startService()
        ScrobbleSettings.init(app)
        // init must come before connect; once connected, queued unloves are sent with this token.
        ScrobbleSettings.connect("lb-token", "listener")
        val conn = PlaybackConnection(app)
        // All four tracks, sorted: Accordion, Blue Line, Calm Drift, Low Hum.
        conn.playQueue(library().sortedBy { it.title }.map { it.toMediaItem() }, 0)
        idleUntil("the queue") { svc.session!!.player.mediaItemCount == 4 }

        // Notification heart on an owned library track (the session's like command): trashed at once.
        val c = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        idleUntil("the controller") { c.isDone }
        val ctl = c.get()
        ctl.seekTo(2, 0)   // "Calm Drift" (sorted: Accordion, Blue Line, Calm Drift, Low Hum)
        idleUntil("the seek") { svc.session!!.player.currentMediaItemIndex == 2 }
        // The session's like command "app.tarv.LIKE" with empty bundles, the same path a
        // notification heart takes.
        ctl.sendCustomCommand(SessionCommand("app.tarv.LIKE", Bundle.EMPTY), Bundle.EMPTY)
        // The toast is the only sign the removal finished; its text is checked next.
        idleUntil("the owned removal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Moved to trash · unloved", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Accordion", "Blue Line", "Low Hum"), queueTitles(svc))
        assertFalse(library().any { it.title == "Calm Drift" })
        ctl.release()
        // A flush that is still running leaves a later unlove to its 60 s retry: wait for it to end.
        idleUntil("the first unlove") { lb.feedback.size == 1 && ScrobbleQueue.default(app).size() == 0 }

        // Screen heart on a foreign track: out of the queue, trashed only once the user consents.
        val foreign = byTitle("Accordion")
        var consent: IntentSender? = null
        // The foreign file needs consent, so the track must leave through onNeedConsent; the final
        // onDone lambda fails the test if it is ever called on this path.
        TrackOps.unheart(app, foreign.id, foreign.artist, foreign.title, onNeedConsent = { consent = it }) { error("no onDone on the consent path") }
        idleUntil("the consent request") { consent != null }
        // Already gone from the queue, yet still in the library: the trash itself waits for
        // consent.
        assertEquals(listOf("Blue Line", "Low Hum"), queueTitles(svc))
        assertTrue(library().any { it.id == foreign.id })
        // Firing the captured IntentSender plays the user's approval.
        consent!!.sendIntent(app, 0, null, null, null)
        idleUntil("the consented trash") { library().none { it.id == foreign.id } }

        // Each unheart queued an unlove (score 0) that the scrobbler sent to ListenBrainz.
        idleUntil("both unloves") { lb.feedback.size == 2 }
        // Both hearted tracks, each sent with score 0.
        assertEquals(setOf(drift to 0, accordion to 0), lb.feedback.map { it.getString("recording_mbid") to it.getInt("score") }.toSet())
        // One tombstone per trashed track: two.
        assertEquals(2, TombstoneJournal.default(app).all().size)
        conn.release()
    }

    /**
     * An id that matches no row must report false through onDone, leave all four rows and journal
     * no tombstone.
     */
    @Test fun unknownTrackIdChangesNothing() {
        var done: Boolean? = null
        // everywhere = true asks for the widest delete; a consent request fails the test, since no
        // file was found to ask about.
        TrackOps.delete(app, 987654L, everywhere = true, onNeedConsent = { error("no consent for an unknown id") }) { done = it }
        idleUntil("onDone") { done != null }
        assertEquals(false, done)
        assertEquals(4, library().size)
        assertTrue(TombstoneJournal.default(app).all().isEmpty())
    }

    @Test fun pendingTrashOfForeignFilesIsAskedOnceADay() {
        val foreign = byTitle("Accordion").id
        // 424242 matches no row.
        PendingTrash.add(app, listOf(foreign, 424242L))   // the second is gone already
        val ac = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = ac.get()
        val target = mutableStateOf("")
        activity.setContent {
            // The launcher comes from a Compose composition, so the block is started inside
            // setContent, as a screen would run it.
            val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {}
            // Runs the lifecycle block once; for the existing foreign id it should launch one
            // consent request.
            LaunchedEffect(Unit) { TrashLifecycleBlock(activity.lifecycle, activity, launcher, target)() }
        }
        idleUntil("the consent request") { shadowOf(activity).lastIntentSenderRequest != null }
        val asked = shadowOf(activity).lastIntentSenderRequest
        // The request is marked with the target "sync".
        assertEquals("sync", target.value)
        asked.intentSender.sendIntent(app, 0, null, null, null)
        idleUntil("the consented trash") { library().none { it.id == foreign } }
        // Only the foreign track left: three of four rows remain.
        assertEquals(3, library().size)

        ac.pause().stop().start().resume()   // the screen starts again the same day: no new request
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The same object, not just an equal one: the restart made no new request.
        assertTrue(asked === shadowOf(activity).lastIntentSenderRequest)
    }
}

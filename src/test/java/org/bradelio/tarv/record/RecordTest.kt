/*
 * Drives RecorderService through its static entry points against a local ICY stream server and
 * MediaStoreProvider, checking what a like during a stream leads to. tune calls
 * RecorderService.tune, takes the start intent that call queued and delivers it, creating the
 * service on the first call and reusing it on later ones. waitFor polls RecorderService.state
 * while moving the main looper. The tests cover saving a liked whole track into the library, going
 * foreground on a stop that starts the service, the notice for a stream without ICY titles, and a
 * per-station "wanted" file. That file keeps titles that were liked but could not be saved whole,
 * until they air again.
 */
package org.bradelio.tarv.record

import android.app.Application
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import org.bradelio.tarv.index.MediaStoreIndexer
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.stubs.IcyStreamServer
import org.bradelio.tarv.stubs.MediaStoreProvider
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
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var server: IcyStreamServer? = null
    private var service: ServiceController<RecorderService>? = null
    /**
     * Read fresh on each access, so waits see the service's latest state.
     */
    private val state get() = RecorderService.state.value
    /**
     * One wanted title per line, as the readLines assertions show.
     */
    private val marker get() = File(app.filesDir, "wanted-Test FM.txt")

    @Before fun setUp() {
        // Sends Log output to stdout so service logs show in test output.
        org.robolectric.shadows.ShadowLog.stream = System.out
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    @After fun tearDown() {
        service?.destroy()
        server?.close()
    }

    /** Tunes through RecorderService.tune and runs the start it asks for. */
    private fun tune(s: IcyStreamServer) {
        RecorderService.tune(app, RadioStation("Test FM", s.url, "mp3"))
        val intent = shadowOf(app).nextStartedService
        // A second tune delivers the new intent to the existing service with start id 2; the first
        // builds and creates it with start id 1.
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(RecorderService::class.java, intent).create().startCommand(0, 1)
    }

    private fun waitFor(what: String, ms: Long = 20_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; state $state" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /**
     * Each audio row as four strings: relative path, display name, MIME type and IS_PENDING.
     */
    private fun rows() = app.contentResolver.query(
        MediaStore.Audio.Media.getContentUri("external"),
        arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING),
        null, null, null,
    )!!.use { c -> buildList { while (c.moveToNext()) add(listOf(c.getString(0), c.getString(1), c.getString(2), c.getString(3))) } }

    @Test fun likeDuringTheSecondTrackSavesItIntoTheLibrary() {
        // Each title airs for 2.5 s; the second carries a trailing third " - " part that must not
        // reach the saved name.
        val s = IcyStreamServer(listOf("Alpha Artist - First Song", "Beta Artist - Second Song - testfm.com", "Gamma Artist - Third Song"), 2500)
            .also { server = it }
        tune(s)
        waitFor("the first title") { state.nowTitle != null }
        val first = state.nowTitle
        // The first title was joined mid-way, so the second is the first one heard whole.
        waitFor("the second title") { state.nowTitle != first }
        assertEquals("Beta Artist - Second Song - testfm.com", state.nowTitle)
        RecorderService.like()
        assertTrue(RecorderService.isSavingWanted)
        waitFor("the save") { state.saved == 1 }

        assertTrue(state.recording)
        assertEquals("Test FM", state.station)
        // The save lands once the liked track ends, so by then the third title is on air.
        assertEquals("Gamma Artist - Third Song", state.nowTitle)
        assertEquals(1, state.liked)
        val track = MediaStoreIndexer(app.contentResolver).query().single()
        assertEquals(listOf("Beta Artist", "Second Song", "Test FM"), listOf(track.artist, track.title, track.station))
        // One finished row (IS_PENDING "0") under the station's folder, named "<artist> -
        // <title>.mp3" with the trailing part dropped.
        assertEquals(listOf(listOf("Music/TARV/radio/Test FM/", "Beta Artist - Second Song.mp3", "audio/mpeg", "0")), rows())
        val saved = app.contentResolver.openInputStream(track.uri)!!.use { it.readBytes() }
        assertTrue(saved.size > 16_000)
        // sentUnder yields the chunks the server sent under that title; the saved file equals one
        // of them.
        assertTrue("the saved bytes are those sent under the title", s.sentUnder("Beta Artist - Second Song - testfm.com").any { it.contentEquals(saved) })
        assertFalse(marker.exists())
    }

    @Test fun aStopThatStartsTheServiceGoesForegroundBeforeItStops() {
        // A stop while nothing runs still queues a service start, which is delivered here.
        RecorderService.stop(app)
        service = Robolectric.buildService(RecorderService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The notification is removed again as it stops; its id shows that it went foreground.
        assertTrue(shadowOf(service!!.get()).lastForegroundNotificationId != 0)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test fun aStreamWithoutIcyTitlesGivesTheNotice() {
        server = IcyStreamServer(listOf("Alpha Artist - First Song"), 2500, icy = false)
        tune(server!!)
        waitFor("the notice") { state.notice != null }
        // The exact notice when the stream carries no ICY titles; nowTitle stays null.
        assertEquals("Recording unavailable: \"Test FM\" has no track metadata", state.notice)
        assertEquals(null, state.nowTitle)
    }

    @Test fun likesThatCannotSaveAWholeTrackWaitForItsReturn() {
        // Contains the station name, so the recorder treats it as a station id.
        val id = "Test FM - Your Hit Radio"
        val s = IcyStreamServer(listOf("Alpha Artist - First Song", id, "Beta Artist - Second Song"), 2000).also { server = it }
        tune(s)
        // The first title was joined mid-way: the like only marks it wanted.
        waitFor("the first title") { state.nowTitle == "Alpha Artist - First Song" }
        RecorderService.like()
        // Not savable whole: isSavingWanted stays false and the title is written to the wanted
        // file.
        assertFalse(RecorderService.isSavingWanted)
        assertEquals(listOf("Alpha Artist - First Song"), marker.readLines())
        // The station's own id is not a track: nothing to save or want.
        waitFor("the station id") { state.nowTitle == id }
        RecorderService.like()
        assertFalse(RecorderService.isSavingWanted)
        assertEquals(listOf("Alpha Artist - First Song"), marker.readLines())
        // A whole track liked, then stopped before its end: it becomes wanted too.
        waitFor("the second track") { state.nowTitle == "Beta Artist - Second Song" }
        RecorderService.like()
        assertTrue(RecorderService.isSavingWanted)
        // Stopping before the liked track ends saves nothing: recording stops, the title joins the
        // wanted file and no row is written.
        RecorderService.stopIfRunning()
        assertFalse(state.recording)
        assertEquals(listOf("Alpha Artist - First Song", "Beta Artist - Second Song"), marker.readLines())
        assertEquals(emptyList<Any>(), rows())

        // Retuned: the wanted first track comes back and is saved whole without a like.
        tune(s)
        // Tuning again restarts the same server's titles, so the wanted first title airs from its
        // start.
        waitFor("the first track again") { state.nowTitle == "Alpha Artist - First Song" }
        assertTrue(RecorderService.isSavingWanted)
        waitFor("the save") { state.saved == 1 }
        // Saved without a like, and removed from the wanted file, leaving only the second title.
        assertEquals(0, state.liked)
        assertEquals(listOf("Alpha Artist - First Song.mp3"), rows().map { it[1] })
        assertEquals(listOf("Beta Artist - Second Song"), marker.readLines())
    }
}

/*
 * Robolectric tests for adding, probing, renaming, deduplicating, importing and discovering radio
 * stations. Before each test, StationStore is reset to SeedStations. A local CollectorServer stub,
 * whose base URL goes into the tarv.collector.base property, is seeded with a jazz cluster, a rock
 * station and three Groove Lab variants. The discovery helpers run on a MainScope and write into
 * Compose mutable states, so tests poll those states with until, which keeps the Robolectric main
 * looper turning. tearDown cancels that scope, clears the property and closes the stub, in that
 * order.
 */
package org.bradelio.tarv.discover

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.bradelio.tarv.MainActivity
import org.bradelio.tarv.bindPlaybackService
import org.bradelio.tarv.click
import org.bradelio.tarv.idleUntil
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.SeedStations
import org.bradelio.tarv.net.icy.probeStream
import org.bradelio.tarv.semanticNodes
import org.bradelio.tarv.stubs.CollectorServer
import org.bradelio.tarv.stubs.CollectorServer.Station
import org.bradelio.tarv.stubs.IcyStreamServer
import org.bradelio.tarv.text
import org.bradelio.tarv.texts
import org.bradelio.tarv.type
import org.bradelio.tarv.ui.ExistingStations
import org.bradelio.tarv.ui.SavedCountDescending
import org.bradelio.tarv.ui.StationStore
import org.bradelio.tarv.ui.addImported
import org.bradelio.tarv.ui.addSuggestion
import org.bradelio.tarv.ui.discoverSimilar
import org.bradelio.tarv.ui.findByArtists
import org.bradelio.tarv.ui.ownerOf
import org.bradelio.tarv.watchComposeRoots
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StationsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own stub server on a fresh
     * port.
     */
    private val collector = CollectorServer()
    private lateinit var scope: CoroutineScope
    /**
     * Prefix for the stream URLs in the stub catalogue and the store; the tests compare and store
     * these URLs.
     */
    private val local = "http://127.0.0.1:9"

    @Before fun setUp() {
        scope = MainScope()
        StationStore.init(ApplicationProvider.getApplicationContext())
        // StationStore is shared across tests, so replaceAll drops whatever an earlier test added
        // or removed.
        StationStore.replaceAll(SeedStations.stations)
        System.setProperty("tarv.collector.base", collector.baseUrl)
        // streamOnDetail keeps this station's URL out of list answers, which
        // discoverByPlaylistAndAddOne relies on when it expects a null streamUrl.
        collector.addStation(Station("u-jazz", "Jazz Cafe", "$local/jazz", "AAC+", listOf("jazz", "lounge"),
            listOf("Miles Davis", "John Coltrane"), streamOnDetail = true))
        collector.addStation(Station("u-blue", "Blue Note Radio", "$local/blue", tags = listOf("jazz"), artists = listOf("Miles Davis")))
        collector.addStation(Station("u-late", "Late Jazz", "$local/late", tags = listOf("jazz")))
        collector.addStation(Station("u-rock", "Rock Hall", "$local/rock", tags = listOf("rock"), artists = listOf("Queen")))
        // Three name variants of one station, all by Bonobo, so dedupAndBlankFileRules can check
        // that they collapse into a single suggestion.
        listOf("Groove Lab (128k)", "Groove Lab AAC+", "Groove Lab 64kbps").forEachIndexed { i, n ->
            collector.addStation(Station("u-g$i", n, "$local/g$i", artists = listOf("Bonobo")))
        }
    }

    @After fun tearDown() {
        scope.cancel()
        System.clearProperty("tarv.collector.base")
        collector.close()
    }

    /**
     * Polls done for up to 10 s of wall time, failing with "timed out". Each turn advances the
     * main looper by 10 ms, so posted coroutine work runs, then sleeps 2 ms so the stub's server
     * threads can answer.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    @Test fun addStreamByUrlThroughTheProbe() {
        IcyStreamServer(listOf("Artist - Title"), 60_000).use { radio ->
            // As a user: the top bar's "add stream", the URL, Check, then Add.
            val closeService = bindPlaybackService(ApplicationProvider.getApplicationContext())
            watchComposeRoots()
            // setup() drives the activity through create, start and resume before the first idle
            // check.
            val ac = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = ac.get()
            idleUntil("the main screen") { activity.texts().any { it.startsWith("▸ Stations") } }
            activity.click("add stream")
            idleUntil("the add-stream dialog") { activity.texts().any { it.startsWith("Add a stream") } }
            activity.type("http://host:8000", radio.url)
            // Waits until the Check node no longer carries the Disabled semantics flag, so the
            // click below reaches an enabled button.
            idleUntil("Check enabled") { activity.semanticNodes().any { it.text() == "Check" && SemanticsProperties.Disabled !in it.config } }
            activity.click("Check")
            // The stub answers with audio/mpeg and, when asked, icy-metaint, which the dialog
            // shows as this MP3, recordable result.
            idleUntil("the probe's result", shown = { activity.texts() }) { "MP3 · ⏺ recordable" in activity.texts() }
            activity.click("Add")
            idleUntil("the dialog closed") { activity.texts().none { it.startsWith("Add a stream") } }
            // The activity is destroyed and the service unbound before the store is read, so the
            // assertions see only what Add saved.
            ac.pause().stop().destroy(); closeService()
            val st = StationStore.all.value.single { it.url == radio.url }
            // The name comes from the stub's icy-name header, whose default is "TARV Test Radio".
            assertEquals("TARV Test Radio", st.name); assertEquals("mp3", st.codec); assertTrue(st.recordable)

            // radio.url ends in "/", so this asks for "/gone", a path the stub answers with 404.
            val missing = probeStream(radio.url + "gone")
            assertFalse(missing.reachable); assertEquals(404, missing.code); assertEquals("HTTP 404", missing.error)
        }
    }

    @Test fun probeRules() {
        // No ICY metadata: playable, not recordable.
        IcyStreamServer(listOf("A - B"), 60_000, icy = false).use { assertFalse(probeStream(it.url).recordable) }
        // HLS by its content type: never recordable, AAC.
        val hls = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            // An HLS playlist that also announces icy-metaint, so the result shows that the
            // mpegurl content type is what rules out recording.
            createContext("/live") { ex ->
                ex.responseHeaders.set("Content-Type", "application/vnd.apple.mpegurl")
                ex.responseHeaders.set("icy-metaint", "8192")
                // The length 8 matches the eight bytes of "#EXTM3U\n".
                ex.sendResponseHeaders(200, 8); ex.responseBody.use { it.write("#EXTM3U\n".toByteArray()) }
            }
            start()
        }
        try {
            val r = probeStream("http://127.0.0.1:${hls.address.port}/live")
            assertTrue(r.reachable); assertTrue(r.isHls); assertFalse(r.recordable); assertEquals("aac", r.codec)
        } finally { hls.stop(0) }
        // Nothing listening, or not an http URL: unreachable with a reason for the error line.
        val port = java.net.ServerSocket(0).use { it.localPort }
        // The port came from a socket that is already closed, so the connection is refused; code 0
        // means no HTTP status was received.
        probeStream("http://127.0.0.1:$port/x.m3u8").let { assertFalse(it.reachable); assertEquals(0, it.code); assertTrue(it.error != null) }
        assertEquals("not an http(s) URL", probeStream("ftp://127.0.0.1/a").error)
    }

    @Test fun renameKeepsAliasAndSavedCountRemoveAndReset() {
        val url = "$local/cafe"
        StationStore.add(RadioStation("Jazz Cafe", url, "mp3"))
        val albums = listOf("Jazz Cafe", "Jazz Cafe", "SomaFM Lush")
        // Maps each album name to the station that ownerOf finds for it, or to "Others", and
        // counts the albums per name.
        fun counts() = albums.groupingBy { ownerOf(it, StationStore.all.value)?.name ?: "Others" }.eachCount()
        // The new name is trimmed and the old one is kept as an alias, so both "Jazz Cafe" albums
        // still count for Night Owl.
        StationStore.rename(url, "  Night Owl ")
        val st = StationStore.all.value.single { it.url == url }
        assertEquals("Night Owl", st.name); assertEquals(listOf("Jazz Cafe"), st.aliases)
        assertEquals(2, counts()["Night Owl"])
        // With 2 saved albums, Night Owl sorts ahead of every seed station under
        // SavedCountDescending.
        assertEquals("Night Owl", StationStore.all.value.sortedWith(SavedCountDescending(counts())).first().name)
        // A blank name leaves the station unchanged.
        StationStore.rename(url, "  ")
        assertEquals("Night Owl", StationStore.all.value.single { it.url == url }.name)

        // After removal nothing owns "Jazz Cafe", so both of its albums fall to Others, while
        // "SomaFM Lush" still belongs to its seed.
        StationStore.remove(url)
        assertEquals(2, counts()["Others"])
        val lush = SeedStations.stations.first { it.name == "SomaFM Lush" }
        StationStore.remove(lush.url)
        StationStore.add(RadioStation("Mine", "$local/mine", "aac"))
        // restoreDefaults brings back the removed seed and keeps the user's own station, giving
        // the seed count plus one.
        StationStore.restoreDefaults()
        val urls = StationStore.all.value.map { it.url }
        assertTrue(lush.url in urls && "$local/mine" in urls)
        assertEquals(SeedStations.stations.size + 1, urls.size)
    }

    @Test fun discoverByPlaylistAndAddOne() {
        val csv = "Track Name,Artist Name,Album\nSo What,Miles Davis,Kind of Blue\n" +
            "Naima,John Coltrane,Giant Steps\nBlue in Green,Miles Davis,Kind of Blue\n"
        val artists = artistsFromPlaylistText(csv)
        // Miles Davis appears twice but is listed once, with the artists in first-seen order.
        assertEquals(listOf("Miles Davis", "John Coltrane"), artists)
        val err = mutableStateOf(""); val busy = mutableStateOf(false); val via = mutableStateOf("")
        val imported = mutableStateOf(listOf<ImportedStation>())
        val suggestions = mutableStateOf<List<Suggestion>?>(null)
        findByArtists(scope, err, busy, imported, via, suggestions, artists, "From playlist")
        until { suggestions.value != null }
        val found = suggestions.value!!
        // The stub ranks by matched artists: Jazz Cafe matches 2, Blue Note Radio 1, and Late Jazz
        // and Rock Hall none.
        assertEquals(listOf("Jazz Cafe", "Blue Note Radio"), found.map { it.name })
        assertEquals("From playlist: 2 artists", via.value); assertFalse(busy.value); assertEquals("", err.value)

        // The list gives Jazz Cafe without a stream URL: adding it resolves it at the collector.
        assertNull(found[0].streamUrl)
        val added = mutableStateOf(setOf<String>()); val error = mutableStateOf<String?>(null)
        // found[0] has no stream URL, so adding it must fetch the station detail from the
        // collector first.
        addSuggestion(scope, StationStore::add, error, added, found[0])
        until { added.value.isNotEmpty() }
        val st = StationStore.all.value.single { it.uuid == "u-jazz" }
        // The collector's "AAC+" is stored as "aac", and the genre is "jazz", the first of the
        // tags "jazz,lounge".
        assertEquals("$local/jazz", st.url); assertEquals("aac", st.codec); assertEquals("jazz", st.genre)
        assertTrue(ExistingStations.of(StationStore.all.value).knows(found[0]))
    }

    @Test fun importNdjsonAndM3uFiles() {
        val nd = """{"_meta":{"dataset":"tarv-rippable-stations","count":3}}
            {"name":"Deep One","stream_url":"$local/deep","codec":"AAC","station_genres":["Deep House"],"uuid":"u-deep","splittable":false}
            not json
            {"name":"","stream_url":"$local/noname"}
            {"name":"Soul Line","stream_url":"$local/soul","song_genres":[{"genre":"Soul"}]}"""
        // Parsing skips the _meta line, the line that is not JSON and the entry with a blank name.
        // Deep One takes its genre from station_genres, Soul Line from song_genres.
        val a = parseStationsFile(nd)!!
        assertEquals(listOf("Deep One", "Soul Line"), a.map { it.name })
        assertEquals(listOf("Deep House", "Soul"), a.map { it.genre })
        // After the BOM, #EXTINF titles become names, an entry without a title is named by its
        // URL, and the relative path is dropped.
        val m3u = "\uFEFF#EXTM3U\n#EXTINF:-1,Night Owl\n$local/owl\n\n#EXTINF:-1\n$local/anon\nmusic/local.mp3\n"
        val b = parseStationsFile(m3u)!!
        assertEquals(listOf("Night Owl", "$local/anon"), b.map { it.name })

        val addedUrls = mutableStateOf(setOf<String>())
        // All four are new the first time; the second pass adds none because every URL is already
        // known.
        assertEquals(4, (a + b).count { addImported(StationStore::add, addedUrls, it, true) })
        assertEquals(0, (a + b).count { addImported(StationStore::add, addedUrls, it, true) })
        val deep = StationStore.all.value.single { it.url == "$local/deep" }
        // splittable false makes Deep One not recordable, and its uuid is kept.
        assertFalse(deep.recordable); assertEquals("u-deep", deep.uuid)
        assertTrue(StationStore.all.value.single { it.url == "$local/owl" }.recordable)
    }

    @Test fun similarToAStation() {
        val seed = RadioStation("Jazz Cafe", "$local/jazz", "aac", uuid = "u-jazz")
        // Shared tags and artists: Blue Note Radio shares jazz and Miles Davis (2), Late Jazz only
        // jazz (1), Rock Hall and the Groove Lab variants nothing.
        assertEquals(listOf("Blue Note Radio", "Late Jazz"), runBlocking { discoverSimilar(seed) }!!.map { it.name })
        // The stub returns 404 for an unknown uuid, which discoverSimilar turns into null.
        assertNull(runBlocking { discoverSimilar(seed.copy(uuid = "u-none")) })
    }

    @Test fun dedupAndBlankFileRules() {
        // Dedup by URL, the trimmed URL being the key.
        val seed = SeedStations.stations[0]
        // The URL is trimmed before the duplicate check, so the padded copy of a seed is refused.
        assertFalse(StationStore.add(seed.copy(name = "Again", url = " ${seed.url} ")))
        // The seed and "Dup", which repeats New's URL, are skipped, so only New is added.
        StationStore.addAll(listOf(seed, RadioStation("New", "$local/new", "mp3"), RadioStation("Dup", "$local/new", "mp3")))
        assertEquals(SeedStations.stations.size + 1, StationStore.all.value.size)
        // Variants of one station ("(128k)", "AAC+", "64kbps") come back as one suggestion.
        val groove = CollectorApi.byArtists(listOf("Bonobo"))!!
        assertEquals(listOf("Groove Lab (128k)"), groove.map { it.name })
        // The name matches once the variant suffix is ignored, even though the URL differs.
        assertTrue(ExistingStations.of(listOf(RadioStation("Groove Lab", "$local/other", "mp3"))).knows(groove[0]))
        // A blank file is neither a station file nor a playlist with artists.
        for (blank in listOf("", "  \n\n", "\uFEFF")) {
            assertNull(parseStationsFile(blank)); assertTrue(artistsFromPlaylistText(blank).isEmpty())
        }
        assertEquals(listOf("Queen"), artistsFromPlaylistText("\uFEFFArtist,Title\nQueen,Bohemian Rhapsody"))
        // A station file holding only its _meta line parses as an empty list, while a file from
        // another dataset is not a station file at all.
        assertEquals(emptyList<ImportedStation>(), parseStationsFile("{\"_meta\":{\"dataset\":\"tarv-rippable-stations\"}}\n"))
        assertNull(parseStationsFile("{\"_meta\":{\"dataset\":\"other\"}}\n{\"name\":\"X\",\"stream_url\":\"$local/x\"}"))
    }
}

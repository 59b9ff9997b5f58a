/*
 * Robolectric tests for music library sync between the phone's MediaStore and a PC stub, over LAN
 * and over a relay, together with the pure pieces: auto-sync target planning, sync planning, the
 * tombstone journal, key rules and the failure cutoff. setUp installs a MediaStore provider stub,
 * resets the process-wide SyncSettings, CollectorAccount and FutroDiscovery, and creates a fresh
 * SyncServer in a temp folder. phoneTrack writes recordings the way the recorder does, mdns feeds
 * the shadow NsdManager to show or hide the PC, and call runs suspend work on IO while the main
 * looper keeps turning. Deletions need the playback service bound first, which bindPlayback
 * provides.
 */
package org.bradelio.tarv.sync

import android.content.*
import android.net.*
import android.net.nsd.*
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.io.*
import java.net.*
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.*
import org.bradelio.tarv.discover.CollectorAccount
import org.bradelio.tarv.playback.PlaybackService
import org.bradelio.tarv.stubs.*
import org.bradelio.tarv.ui.LibrarySyncPanel
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()!!
    /**
     * The primary external audio collection; phoneTrack writes here and trashedCount reads from
     * it.
     */
    private val audio = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    /**
     * A getter, so each read sees the latest SyncSettings state instead of a snapshot.
     */
    private val st get() = SyncSettings.state.value
    private lateinit var pc: SyncServer
    /**
     * Null unless a test binds playback, so tearDown destroys it only when it exists.
     */
    private var playback: ServiceController<PlaybackService>? = null

    @Before fun setUp() {
        // Registers the stub under the MediaStore authority so every contentResolver call in the
        // tests reaches it.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // The sync objects are process-wide: back to a known state.
        SyncSettings.init(app); SyncSettings.setAutoSync(false); SyncSettings.setManualHost("")
        SyncSettings.setRelayFlag(false, ""); SyncSettings.recordResult(app, "")
        SyncSettings.markAutoRun(0); SyncSettings.markRelayRun(0)
        CollectorAccount.init(app); CollectorAccount.unlink()
        // stop, then start, so discovery registers fresh listeners on the shadow NsdManager;
        // mdns(null) then waits until no endpoint is known.
        FutroDiscovery.stop(); FutroDiscovery.start(app); mdns(null)
        pc = SyncServer(tmp.newFolder("pc"))
    }

    @After fun tearDown() {
        SyncSettings.setAutoSync(false); CollectorAccount.unlink(); mdns(null); FutroDiscovery.stop()
        // Only the collector property is cleared here, because withRelay is the only code that
        // sets it.
        playback?.destroy(); pc.close(); System.clearProperty("tarv.collector.base")
    }

    /**
     * Sync Now from the panel over LAN copies files both ways; then a phone deletion made while
     * the PC is out of sight and a PC deletion both carry over on the next LAN sync.
     */
    @Test fun lanSyncNowFromThePanelThenDeletionsBothWays() {
        bindPlayback()
        val one = phoneTrack("Alpha", "one.mp3"); phoneTrack("Alpha", "two.mp3")
        // The PC file's mtime is 60 s in the past, in seconds like now().
        pc.write("Beta/three.mp3", now() - 60, ByteArray(3000) { 3 })
        mdns(pc.port)
        // "↓1 ↑2": Beta/three.mp3 comes down and the two Alpha tracks go up.
        panelSyncNow("", "Last sync: ↓1 ↑2")
        val all = listOf("Alpha/one.mp3", "Alpha/two.mp3", "Beta/three.mp3")
        assertEquals(all, pc.keys()); assertEquals(all, phoneKeys())

        mdns(null)   // no PC in sight: the tombstone waits in the journal for the next sync
        deleteOnPhone(one)
        assertTrue("Alpha/one.mp3" in pc.keys())
        pc.delete("Beta/three.mp3")
        assertTrue(call { SyncService.syncLan(app, pc.host, pc.port) })
        assertEquals(listOf("Alpha/two.mp3"), pc.keys())
        assertTrue("Alpha/one.mp3" in pc.tombstones())
        assertEquals(listOf("Alpha/two.mp3"), phoneKeys())
        // Two entries in the MediaStore trash: one.mp3 removed by the user and three.mp3 removed
        // because the PC deleted it, so both phone-side removals are trashed rather than erased.
        assertEquals(2, trashedCount())
    }

    /**
     * The collector turns the relay on for the token; Sync Now then goes through the relay, and
     * deletions on each side are carried over by a direct relay sync.
     */
    @Test fun relaySyncWhenTheCollectorEnablesIt() = withRelay(check = true) { relay, token ->
        CollectorAccount.store(token); bindPlayback()
        val mine = phoneTrack("Alpha", "one.mp3")
        pc.write("Beta/three.mp3", now() - 60, ByteArray(70_000) { 7 })
        panelSyncNow(token, "Last sync: ↓1 ↑1")
        assertEquals(listOf("Alpha/one.mp3", "Beta/three.mp3"), phoneKeys())

        deleteOnPhone(mine)
        pc.delete("Beta/three.mp3")
        assertTrue(call { SyncService.syncRelay(app, relay.url) })
        assertEquals(emptyList<String>(), pc.keys())
        // Both deletions end as tombstones on the PC: one pushed from the phone, one recorded by
        // the PC itself.
        assertEquals(setOf("Alpha/one.mp3", "Beta/three.mp3"), pc.tombstones().keys)
        assertEquals(emptyList<String>(), phoneKeys())
    }

    /**
     * A relay download must keep every frame intact even when the sink stalls on its first write,
     * and an upload must end as FAILED once the relay resets the socket instead of hanging.
     */
    @Test fun relayTransportKeepsFramesASlowSinkLagsAndEndsWhenItsSocketFails() {
        // 100 chunks of 64 KiB, with a byte pattern repeating every 251 bytes so lost or reordered
        // frames would not match.
        val big = ByteArray(100 * 64 * 1024) { (it % 251).toByte() }
        pc.write("Beta/big.mp3", now() - 60, big)
        SyncRelay(pc).use { relay ->
            val t = RelayWsTransport("token", relay.url)
            assertTrue(t.connect())
            // The first write holds the sink while all 100 frames arrive.
            val sink = object : ByteArrayOutputStream() {
                // Only the first write sleeps, for 1 s, so the other frames must be buffered while
                // it waits.
                override fun write(b: ByteArray) { if (size() == 0) Thread.sleep(1000); super.write(b) }
            }
            assertTrue(t.get("Beta/big.mp3", sink) {})
            assertArrayEquals(big, sink.toByteArray())
            t.close()
        }
        // A relay that pairs and accepts a put, then reads nothing more and resets the connection.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            thread(isDaemon = true) {
                server.accept().use { s ->
                    val inp = s.getInputStream(); val out = s.getOutputStream()
                    // Reads the upgrade request one byte at a time until the blank line that ends
                    // the headers.
                    val req = StringBuilder(); while (!req.endsWith("\r\n\r\n")) req.append(inp.read().toChar())
                    val key = Regex("Sec-WebSocket-Key: (\\S+)", RegexOption.IGNORE_CASE).find(req)!!.groupValues[1]
                    // Builds the handshake answer as WebSocket requires: SHA-1 of the client key
                    // joined with the fixed handshake GUID, Base64-encoded.
                    val accept = Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
                    out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
                    // An unmasked text frame with FIN set and a single length byte, which holds
                    // only for messages under 126 bytes, as both of these are.
                    fun text(m: String) = out.write(byteArrayOf(0x81.toByte(), m.length.toByte()) + m.toByteArray())
                    text("""{"ev":"paired"}""")
                    // Takes in part of the put request, answers ok, then reads nothing more.
                    inp.read(ByteArray(256))
                    text("""{"ok":true}""")
                    Thread.sleep(1500)
                    // SO_LINGER 0 makes the close send a reset instead of a normal shutdown.
                    s.setSoLinger(true, 0)
                }
            }
            val t = RelayWsTransport("token", "ws://127.0.0.1:${server.localPort}/relay/sync")
            assertTrue(t.connect())
            // Yields 64 MiB of zeros, far more than the fake relay reads before it resets the
            // connection.
            val source = object : InputStream() {
                var left = 64 shl 20
                override fun read() = if (left-- > 0) 0 else -1
                override fun read(b: ByteArray, off: Int, len: Int) = if (left <= 0) -1 else minOf(len, left).also { left -= it }
            }
            // put runs on another thread because it blocks; it has 20 s to come back with FAILED.
            val put = CompletableFuture.supplyAsync { t.put("Alpha/big.mp3", 64L shl 20, now(), source) {} }
            assertEquals(SyncTransport.PutResult.FAILED, put.get(20, TimeUnit.SECONDS))
            t.close()
        }
    }

    /**
     * plan() picks targets from the inputs; maybeSync then passes over an mDNS PC that does not
     * answer, syncs through the relay, and later takes the LAN once the PC is real.
     */
    @Test fun autoSyncChoosesItsTarget() {
        val ep = FutroDiscovery.Endpoint("10.0.0.2", 9000)
        fun plan(ep: FutroDiscovery.Endpoint?, lan: Boolean, relay: Boolean, unmetered: Boolean = true) =
            SyncAuto.plan(ep, "pc.lan", lan, true, "ws://r", linked = true, relayDue = relay, unmetered = unmetered)
        // A discovered endpoint comes first, then the relay when it is due.
        assertEquals(listOf(SyncAuto.Target.Lan("10.0.0.2", 9000), SyncAuto.Target.Relay("ws://r")), plan(ep, true, true))
        // With no mDNS endpoint the manual host "pc.lan" is used on port 8088.
        assertEquals(listOf(SyncAuto.Target.Lan("pc.lan", 8088)), plan(null, true, false))
        // With LAN off and a metered network nothing is planned, even though the relay is due.
        assertEquals(emptyList<SyncAuto.Target>(), plan(ep, false, true, unmetered = false))

        // maybeSync passes over an mDNS PC that does not answer for the relay, then takes the LAN.
        withRelay(check = false) { _, token ->
            val cm = app.getSystemService(ConnectivityManager::class.java)
            // Marks the active network as unmetered and validated.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
            phoneTrack("Alpha", "one.mp3")
            // The port of a socket that is closed straight away, so mDNS names a PC where nothing
            // listens.
            mdns(ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort })
            SyncSettings.setAutoSync(true)
            SyncAuto.start(app)
            CollectorAccount.store(token)
            until(30_000) { st.lastRelayMs > 0 }
            assertEquals(listOf("Alpha/one.mp3"), pc.keys())
            // lastAutoMs is still 0 after the relay ran, so the failed LAN attempt did not count
            // as an automatic run.
            assertEquals(0L, st.lastAutoMs)
            mdns(pc.port)
            until(30_000) { st.lastAutoMs > 0 }
        }
    }

    @Test fun manualHostThatAnswersNothing() {
        compose.setContent { Column { LibrarySyncPanel(this, false, "") } }
        compose.onNodeWithText("PC host, e.g. 192.168.1.20").performTextInput("127.0.0.1")
        compose.onNodeWithText("Check").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("✗ no player at 127.0.0.1").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("127.0.0.1", st.manualHost)
    }

    /**
     * A local tombstone at the same time as the remote file's mtime wins, so nothing is
     * downloaded; a remote tombstone with the same time as the local file trashes it (id 2); a
     * remote mtime one higher downloads the file while the local tombstone is still pushed.
     */
    @Test fun planSyncTiesGoToTheTombstone() {
        val t = Tombstone("A/x.mp3", isoZ(1000), local = true)
        val tie = planSync(SyncManifest(1, listOf(RemoteFile("A/x.mp3", 5, 1000)), listOf(Tombstone("A/x.mp3", isoZ(1000)))),
            listOf(LocalEntry("A/y.mp3", 2, 5, 1000, true)), listOf(t, Tombstone("A/y.mp3", isoZ(1000))))
        assertEquals(SyncActions(emptyList(), emptyList(), tie.trashLocal, emptyList(), emptyList()), tie)
        assertEquals(listOf(2L), tie.trashLocal.map { it.id })
        val newer = planSync(SyncManifest(1, listOf(RemoteFile("A/x.mp3", 5, 1001)), emptyList()), emptyList(), listOf(t))
        assertEquals(listOf("A/x.mp3"), newer.download.map { it.k })
        assertEquals(listOf(t), newer.pushTombstones)
    }

    /**
     * Merging keeps, for each key, the tombstone with the latest time: A/x.mp3 keeps the local
     * 2000 over 1000, and B/y.mp3 moves from 500 to 900.
     */
    @Test fun tombstoneMergeKeepsTheNewest() {
        val j = TombstoneJournal(tmp.newFile("t.jsonl"))
        j.add(Tombstone("A/x.mp3", isoZ(2000), local = true))
        j.merge(listOf(Tombstone("A/x.mp3", isoZ(1000)), Tombstone("B/y.mp3", isoZ(500))))
        j.merge(listOf(Tombstone("B/y.mp3", isoZ(900))))
        assertEquals(setOf(Tombstone("A/x.mp3", isoZ(2000), true), Tombstone("B/y.mp3", isoZ(900))), j.all().toSet())
    }

    /**
     * Only files exactly one folder below Music/TARV/radio/ get a key, and hidden names get none;
     * fatSafeKey turns ':' and '?' into '_' and drops the trailing ". ".
     */
    @Test fun keysOnlyOneFolderUnderMusicTarv() {
        assertEquals("Station/a.mp3", keyOf("Music/TARV/radio/Station/", "a.mp3"))
        for (rel in listOf("Music/Other/S/", "Music/TARV2/", "Music/TARV/", "Music/TARV/radio/", "Music/TARV/a/b/"))
            assertNull(rel, keyOf(rel, "a.mp3"))
        assertNull(keyOf("Music/TARV/S/", ".a.mp3"))
        assertEquals("A_B/c_d", fatSafeKey("A:B/c?d. "))
    }

    /**
     * A transport whose every get fails: of the seven remote files only five gets are tried before
     * the pass stops as Failed, no put runs, and the phone track stays.
     */
    @Test fun fiveFailuresInARowStopThePass() {
        var gets = 0; var puts = 0
        val t = object : SyncTransport {
            override val label = "broken"
            override fun connect() = true
            override fun manifest() = SyncManifest(1, (1..7).map { RemoteFile("A/$it.mp3", 10, 1) }, emptyList())
            override fun get(k: String, sink: OutputStream, onProgress: (Long) -> Unit) = false.also { gets++ }
            override fun put(k: String, size: Long, mtime: Long, source: InputStream, onProgress: (Long) -> Unit) =
                SyncTransport.PutResult.STORED.also { puts++ }
            override fun tombstone(k: String, d: String) = true
            override fun close() {}
        }
        phoneTrack("Alpha", "one.mp3")
        val engine = SyncEngine(app)
        assertNull(call { engine.run(t) })
        assertEquals(5, gets); assertEquals(0, puts)
        assertTrue(engine.state.value.phase is SyncEngine.Phase.Failed)
        assertEquals(listOf("Alpha/one.mp3"), phoneKeys())
    }

    /** A collector that enables the relay in front of [pc] for a new token. */
    private fun withRelay(check: Boolean, block: (SyncRelay, String) -> Unit) = CollectorServer().use { collector ->
        System.setProperty("tarv.collector.base", collector.baseUrl)
        val token = collector.newToken()
        SyncRelay(pc) { !check || it == token }.use { collector.setSyncRelay(token, true, it.url); block(it, token) }
    }

    private fun panelSyncNow(token: String, shows: String) {
        compose.setContent { Column { LibrarySyncPanel(this, false, token) } }
        // With a token, the panel must first learn from the collector that the relay is enabled.
        if (token.isNotEmpty()) compose.waitUntil(10_000) { st.relayEnabled }
        compose.onNodeWithText("Sync now").performClick()
        compose.waitUntil(30_000) { st.lastResult.isNotEmpty() }
        compose.onNodeWithText(shows).assertExists()
    }

    /** The playback service bound, as a deletion's queue guard needs it. */
    private fun bindPlayback() {
        val c = Robolectric.buildService(PlaybackService::class.java).create().also { playback = it }
        // Binding to PlaybackService from now on returns the created service's session binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java),
            c.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
    }

    /**
     * Seconds, the unit the PC stub's write takes.
     */
    private fun now() = System.currentTimeMillis() / 1000

    /** A finished recording, written into MediaStore as the recorder does. */
    private fun phoneTrack(station: String, name: String): Long {
        val cr = app.contentResolver
        // Starts IS_PENDING, writes 2,000 bytes, then clears the flag, so the track only becomes
        // visible once it is complete.
        val uri = cr.insert(audio, ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, name); put(MediaColumns.RELATIVE_PATH, "Music/TARV/radio/$station/")
            put(MediaColumns.MIME_TYPE, "audio/mpeg"); put(MediaColumns.IS_PENDING, 1)
        })!!
        cr.openOutputStream(uri)!!.use { it.write(ByteArray(2000) { 1 }) }
        cr.update(uri, ContentValues().apply { put(MediaColumns.IS_PENDING, 0) }, null, null)
        return ContentUris.parseId(uri)
    }

    private fun phoneKeys() = SyncIndex(app).entries().map { it.k }.sorted()

    /**
     * Counts only items in the trash (MATCH_ONLY).
     */
    private fun trashedCount() = app.contentResolver.query(audio, null,
        Bundle().apply { putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_ONLY) }, null)!!.use { it.count }

    private fun deleteOnPhone(id: Long) {
        var done: Boolean? = null
        // everywhere = true also removes the PC copy; consent requests are ignored, and the
        // callback's result is what gets asserted.
        TrackOps.delete(app, id, everywhere = true, onNeedConsent = {}) { done = it }
        until(10_000) { done != null }
        assertEquals(true, done)
    }

    /** Feeds mDNS: the PC on 127.0.0.1:[port], or lost with null. */
    private fun mdns(port: Int?) {
        val nsd = Shadow.extract<ShadowNsdManager>(app.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = "pc"; serviceType = "_tarv-sync._tcp." }
        nsd.getDiscoveryListeners("_tarv-sync._tcp.")?.forEach { if (port == null) it.onServiceLost(found) else it.onServiceFound(found) }
        if (port != null) nsd.getResolveListeners(found)?.forEach {
            it.onServiceResolved(NsdServiceInfo().apply { host = InetAddress.getByName("127.0.0.1"); this.port = port })
        }
        // Waits until discovery's endpoint matches, which for null means no endpoint at all.
        until(5_000) { FutroDiscovery.endpoint.value?.port == port }
    }

    /**
     * Runs the suspend block on IO while until keeps the main looper moving; await after
     * completion hands back its result or rethrows its failure.
     */
    private fun <T> call(block: suspend () -> T): T {
        val d = CoroutineScope(Dispatchers.IO).async { block() }
        until(60_000) { d.isCompleted }
        return runBlocking { d.await() }
    }

    /**
     * Same polling as waitFor in the scrobble tests: 10 ms of looper time and a 5 ms real sleep
     * per round, failing after ms of wall-clock time.
     */
    private fun until(ms: Long, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5)
        }
    }
}

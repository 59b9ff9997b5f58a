/*
 * Robolectric tests that drive account linking, favourites sync and ListenBrainz scrobbling end to
 * end against local stub servers for the collector, ListenBrainz and an ICY stream. setUp points
 * the app at the stubs through system properties, initialises the process-wide stores and clears
 * any collector link or scrobble connection; tearDown undoes all of it so no state leaks into the
 * next test. Coroutines run on a main-immediate scope, and waitFor polls a condition while
 * advancing the Robolectric main looper, so posted work and timers actually run. Players built
 * through player() are recorded so tearDown can release every one of them.
 */
package org.bradelio.tarv.scrobble

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.bradelio.tarv.discover.CollectorAccount
import org.bradelio.tarv.discover.CollectorApi
import org.bradelio.tarv.discover.FavoritesSync
import org.bradelio.tarv.discover.LbTokenSync
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.SeedStations
import org.bradelio.tarv.playback.NowPlayingUpdater
import org.bradelio.tarv.playback.toLiveMediaItem
import org.bradelio.tarv.record.RecorderService
import org.bradelio.tarv.stubs.CollectorServer
import org.bradelio.tarv.stubs.IcyStreamServer
import org.bradelio.tarv.stubs.ListenBrainzServer
import org.bradelio.tarv.sync.TrackOps
import org.bradelio.tarv.ui.StationStore
import org.bradelio.tarv.ui.connectScrobbleAccount
import org.bradelio.tarv.ui.submitLink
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

/**
 * The only token the ListenBrainz stub accepts, mapped to user "lbuser"; any other token, such as
 * "wrong", fails validation.
 */
private const val GOOD = "lb-good-token"

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val collector = CollectorServer()
    private val lb = ListenBrainzServer(mapOf(GOOD to "lbuser"))
    /**
     * Main.immediate runs launched work at once when already on the main thread, and anything
     * posted waits until waitFor idles the looper; SupervisorJob keeps one failed child from
     * cancelling the rest until tearDown cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    /**
     * A getter, so each use asks ScrobbleQueue.default(ctx) again instead of keeping a reference
     * across tests.
     */
    private val queue get() = ScrobbleQueue.default(ctx)
    private val players = mutableListOf<ExoPlayer>()
    private fun player() = ExoPlayer.Builder(ctx).build().also { players += it }
    /** As PlaybackService wires them: the updater first (it clears the last now-playing), then the Scrobbler. */
    private fun scrobbler(clock: () -> Long = System::currentTimeMillis) = player().also {
        NowPlayingUpdater(ctx, it, scope); Scrobbler(ctx, it, scope, clock)
    }

    @Before fun setUp() {
        // Cover art is served by the collector stub as well, so a single server answers both base
        // URLs.
        System.setProperty("tarv.collector.base", collector.baseUrl)
        System.setProperty("tarv.listenbrainz.base", lb.base)
        System.setProperty("tarv.coverart.base", collector.baseUrl)
        // Each init comes before unlink and disconnect, and all three stores are process-wide, so
        // this wipes whatever an earlier test left behind.
        StationStore.init(ctx); CollectorAccount.init(ctx); ScrobbleSettings.init(ctx)
        CollectorAccount.unlink(); ScrobbleSettings.disconnect(ctx)
    }

    @After fun tearDown() {
        // The scope is cancelled first so that no coroutine is still touching a player or the
        // account while they are released and reset.
        scope.cancel(); players.forEach { it.release() }; CollectorAccount.unlink(); ScrobbleSettings.disconnect(ctx)
        listOf("collector", "listenbrainz", "coverart").forEach { System.clearProperty("tarv.$it.base") }
        collector.close(); lb.close()
    }

    /**
     * Polls cond until it holds, each round idling 10 ms of main-looper time and sleeping 5 ms of
     * real time so stub threads can answer; fails with "timed out: what" once ms of wall-clock
     * time have passed, 30 s by default.
     */
    private fun waitFor(what: String, ms: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5)
        }
    }

    /**
     * Registers a station on the collector stub; its stream URL on port 9 of loopback is unique
     * per uuid, and the tests use it only to match stations by URL.
     */
    private fun station(uuid: String) =
        collector.addStation(CollectorServer.Station(uuid, "St $uuid", "http://127.0.0.1:9/$uuid"))

    private fun hasUuid(u: String) = StationStore.all.value.any { it.uuid == u }

    /**
     * A fresh link code links and stores a token; reusing that code sets the error but keeps the
     * token; once the collector revokes the token, the next API call returns null and the account
     * ends up unlinked.
     */
    @Test fun linkWithIssuedCodeThenA401Unlinks() {
        val used = collector.issueLinkCode()
        val code = mutableStateOf(used); val busy = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        submitLink(scope, busy, code, error)
        waitFor("linked") { CollectorAccount.linked }
        val token = CollectorAccount.token.value
        assertEquals(null, error.value); assertFalse(busy.value)
        // The stub records the label sent with each link, which must begin with "TARV App".
        assertTrue(collector.labelOf(token)!!.startsWith("TARV App"))
        // The used code again is refused with the error line.
        code.value = used; submitLink(scope, busy, code, error)
        waitFor("error") { error.value != null }
        assertEquals(token, CollectorAccount.token.value)
        // After the revoke, likes() with the old token gets a refusal: it returns null, and as a
        // side effect CollectorAccount is no longer linked.
        collector.revoke(token)
        assertEquals(null, CollectorApi.likes(token))
        assertFalse(CollectorAccount.linked)
    }

    /**
     * A like made on the collector appears in the local list, a station added locally is liked on
     * the collector, and removals flow the same way in both directions.
     */
    @Test fun favouritesMeetBothWays() {
        FavoritesSync.start(ctx)
        val remote = station("fav-remote"); val local = station("fav-local")
        val token = collector.newToken()
        assertTrue(CollectorApi.setLike(token, remote.uuid))
        CollectorAccount.store(token)
        // FavoritesSync is already running, so storing the token is what makes it pull the remote
        // like.
        waitFor("liked station in the list") { hasUuid(remote.uuid) }
        // Added locally without a uuid: resolved by URL, then liked on the collector.
        StationStore.add(RadioStation("Local", local.streamUrl, "mp3"))
        waitFor("local station liked") { local.uuid in collector.likesOf(token) }
        assertTrue(hasUuid(local.uuid))
        // runBlocking on a single sync pass means the assertion after it needs no polling.
        CollectorApi.unsetLike(token, remote.uuid)
        runBlocking { FavoritesSync.syncOnce() }
        assertFalse(hasUuid(remote.uuid))
        StationStore.remove(local.streamUrl)
        waitFor("local removal unliked") { local.uuid !in collector.likesOf(token) }
    }

    /**
     * Restoring the defaults and giving one seed a uuid must not push that seed as a like, while a
     * station the user added is pushed and a remote like is still pulled.
     */
    @Test fun untouchedSeedIsNotPushed() {
        FavoritesSync.start(ctx)
        StationStore.restoreDefaults()
        // Takes the second seed, gives its URL the uuid "seed-gs", then reads that uuid back from
        // the store and registers the seed on the collector stub under it.
        val seedUrl = SeedStations.stations[1].url
        StationStore.setUuids(mapOf(seedUrl to "seed-gs"))
        val seed = StationStore.all.value.first { it.url == seedUrl }.uuid!!
        collector.addStation(CollectorServer.Station(seed, "Groove Salad", seedUrl))
        val liked = station("seed-remote"); val mine = station("seed-mine")
        StationStore.add(RadioStation("Mine", mine.streamUrl, "mp3", uuid = mine.uuid))
        val token = collector.newToken(); CollectorApi.setLike(token, liked.uuid)
        CollectorAccount.store(token)
        runBlocking { FavoritesSync.syncOnce() }
        assertTrue(hasUuid(liked.uuid))
        assertTrue(mine.uuid in collector.likesOf(token))
        assertFalse(seed in collector.likesOf(token))
    }

    /**
     * The collector holds the ListenBrainz token for this account; LbTokenSync fetches it, and the
     * user name comes from the ListenBrainz stub's validation, which gives "lbuser" for GOOD.
     */
    @Test fun collectorLbTokenConnectsScrobbling() {
        LbTokenSync.start(ctx)
        val token = collector.newToken()
        collector.setLbToken(token, GOOD)   // no lb_user: the name comes from validate-token
        CollectorAccount.store(token)
        waitFor("connected") { ScrobbleSettings.state.value.connected }
        val s = ScrobbleSettings.state.value
        assertEquals(GOOD to "lbuser", s.token to s.user); assertTrue(s.active)
    }

    @Test fun pastedTokenIsValidated() {
        val busy = mutableStateOf(true); val error = mutableStateOf("")
        // A rejected token leaves scrobbling disconnected, sets an error that starts with "Token
        // rejected" and clears busy, which starts out true.
        runBlocking { connectScrobbleAccount(ctx, mutableStateOf("wrong"), busy, error) }
        assertFalse(ScrobbleSettings.state.value.connected); assertTrue(error.value.startsWith("Token rejected"))
        assertFalse(busy.value)
        // The pasted token carries spaces on both sides and still connects as "lbuser", so the
        // input is trimmed before validation.
        runBlocking { connectScrobbleAccount(ctx, mutableStateOf(" $GOOD "), busy, error) }
        assertEquals("lbuser", ScrobbleSettings.state.value.user); assertTrue(ScrobbleSettings.state.value.active)
        // One queued love, then disconnect: the queue is left empty, so disconnecting discards
        // pending entries.
        queue.add(QueueEntry.Loved("A", "T", null))
        ScrobbleSettings.disconnect(ctx)
        assertEquals(0, queue.size()); assertFalse(ScrobbleSettings.state.value.connected)
    }

    /**
     * Records an ICY stream through RecorderService while an ExoPlayer plays it; the now-playing
     * update, a like sent as love feedback and the finished listen must all reach the ListenBrainz
     * stub.
     */
    @Test fun radioListenAndLikeReachListenBrainz() {
        ScrobbleSettings.connect(GOOD, "lbuser")
        val icy = IcyStreamServer(listOf("Test Artist - First Song", "Test Artist - Second Song"), 4_000)
        val st = RadioStation("Local FM", icy.url, "mp3")
        RecorderService.tune(ctx, st)
        // tune() only starts the service, so the service is built from the intent Robolectric
        // captured and started by hand.
        val rec = Robolectric.buildService(RecorderService::class.java, shadowOf(ctx as android.app.Application)
            .nextStartedService).create().startCommand(0, 1)
        // The fake clock starts at 1,000,000 ms; adding 31,000 before the title changes makes the
        // first song count as played for 31 s.
        var now = 1_000_000L
        val exo = scrobbler { now }
        try {
            exo.setMediaItem(st.toLiveMediaItem(ctx)); exo.prepare(); exo.play()
            waitFor("now playing") { exo.isPlaying && NowPlayingUpdater.now.value != null && lb.nowPlaying.isNotEmpty() }
            val np = NowPlayingUpdater.now.value!!
            now += 31_000   // 31 s played by the time the stream moves to its next title
            assertEquals("Test Artist", lb.nowPlaying[0].getJSONObject("track_metadata").getString("artist_name"))
            // The stub only knows the recording once it is added, so its mbid can be looked up
            // when the like is sent.
            val mbid = lb.addRecording(np.artist, np.title)
            RecorderService.like()
            waitFor("love") { lb.feedback.any { it.optString("recording_mbid") == mbid } }
            assertEquals(1, lb.feedback.first { it.optString("recording_mbid") == mbid }.getInt("score"))
            waitFor("listen") { lb.imported.isNotEmpty() }
            val m = lb.imported[0].getJSONObject("track_metadata")
            assertEquals(np.artist to np.title, m.getString("artist_name") to m.getString("track_name"))
            // The station name is carried in additional_info as music_service_name.
            assertEquals("Local FM", m.getJSONObject("additional_info").getString("music_service_name"))
        } finally { rec.destroy(); icy.close() }
    }

    @Test fun unheartSendsScoreZeroButNotForABlankTitle() {
        ScrobbleSettings.connect(GOOD, "lbuser")
        scrobbler()
        val mbid = lb.addRecording("Lib Artist", "Lib Title")
        // A title of a single space counts as blank, so this call must queue nothing; the 200 ms
        // sleep gives it time to queue anything before the real unheart.
        TrackOps.unheart(ctx, 424243, "Lib Artist", " ", {}) {}
        Thread.sleep(200)
        TrackOps.unheart(ctx, 424242, "Lib Artist", "Lib Title", {}) {}
        waitFor("unlove") { lb.feedback.isNotEmpty() && queue.size() == 0 }
        // Unheart is sent as feedback with score 0 for the mbid the lookup found.
        assertEquals(mbid to 0, lb.feedback[0].optString("recording_mbid") to lb.feedback[0].getInt("score"))
        // The blank title queued nothing, so nothing else was looked up.
        assertEquals(1, lb.requestsTo("/1/metadata/lookup/").size)
    }

    @Test fun rateLimitRetriesAfterItsDelay() {
        ScrobbleSettings.connect(GOOD, "lbuser")
        // The first submit gets 429 with a 6 s reset; the second must arrive at least 6,000 ms
        // after it, going by the stub's own timestamps.
        lb.failNext("/1/submit-listens", 429, resetInSec = 6)
        queue.add(QueueEntry.Listened(Listen("A", "Rate", 1_700_000_000L)))
        scrobbler()
        waitFor("delivered", 30_000) { lb.imported.isNotEmpty() && queue.size() == 0 }
        val (first, second) = lb.requestsTo("/1/submit-listens")
        assertEquals(429 to 200, first.status to second.status)
        assertTrue(second.atMs - first.atMs >= 6_000)
    }

    /**
     * A 401 from submit-listens does not drop the queued listen; it stays until a later flush
     * succeeds.
     */
    @Test fun unauthorisedKeepsTheEntry() {
        ScrobbleSettings.connect(GOOD, "lbuser")
        lb.failNext("/1/submit-listens", 401)
        queue.add(QueueEntry.Listened(Listen("A", "Kept", 1_700_000_000L)))
        scrobbler()
        waitFor("401") { lb.requestsTo("/1/submit-listens").isNotEmpty() }
        assertEquals(1, queue.size())
        // Delivered by a later flush, so the 401 kept it.
        waitFor("delivered") { Scrobbler.pokeFlush(); lb.imported.isNotEmpty() && queue.size() == 0 }
        assertEquals(401 to 200, lb.requestsTo("/1/submit-listens").let { it[0].status to it[1].status })
    }
}

package org.bradelio.tarv

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.SeedStations
import org.bradelio.tarv.playback.PlaybackService
import org.bradelio.tarv.record.RecorderService
import org.bradelio.tarv.stubs.IcyStreamServer
import org.bradelio.tarv.ui.StationStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The compose roots created so far (see [watchComposeRoots]). */
private val composeRoots = mutableListOf<ViewRootForTest>()

/** Collect compose roots as they are created, so [idleUntil] can lay them out. */
internal fun watchComposeRoots() { composeRoots.clear(); ViewRootForTest.onViewCreatedCallback = { composeRoots += it } }

/**
 * Idle the main looper in small steps until [done], or fail after [timeoutMs]. Each step also
 * measures and lays out the compose roots, which a device does on its draw pass and Robolectric's
 * window does not run.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
internal fun idleUntil(what: String, timeoutMs: Long = 30_000, shown: () -> Any? = { null }, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; showing ${shown()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        composeRoots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        Thread.sleep(2)
    }
}

/** Creates the real PlaybackService and lets session tokens bind to it, as Android would. Returns its destroyer. */
internal fun bindPlaybackService(app: Application): () -> Unit {
    val sc = Robolectric.buildService(PlaybackService::class.java).create()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, PlaybackService::class.java), sc.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
    )
    return { sc.destroy() }
}

/** Runs the RecorderService starts the app asked for (Robolectric starts no service by itself). */
internal fun runStartedRecorders(app: Application, started: MutableList<() -> Unit>) {
    while (true) {
        val i = shadowOf(app).nextStartedService ?: return
        if (i.component?.className != RecorderService::class.java.name) continue
        val sc = Robolectric.buildService(RecorderService::class.java, i).create().startCommand(0, started.size + 1)
        started += { sc.destroy() }
    }
}

/** The merged semantics nodes of the activity's compose content and of its open dialogs, depth first. */
internal fun Activity.semanticNodes(): List<SemanticsNode> {
    fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    val root = find(window.decorView) ?: return emptyList()
    val dialogs = composeRoots.filter { it !== root && it.view.isAttachedToWindow }
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
    return (listOf(root) + dialogs).flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
}

internal fun SemanticsNode.text(): String = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ")

/** The texts the screen shows now. */
internal fun Activity.texts(): List<String> = semanticNodes().map { it.text() }.filter { it.isNotEmpty() }

/** Clicks the clickable node whose text (or an icon's description) starts with [prefix]. */
internal fun Activity.click(prefix: String) {
    val n = semanticNodes().first { n ->
        (n.text().startsWith(prefix) || n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.startsWith(prefix) }) &&
            n.config.getOrNull(SemanticsActions.OnClick) != null
    }
    n.config[SemanticsActions.OnClick].action!!.invoke()
}

/** Types [value] into the text field whose placeholder or label starts with [prefix]. */
internal fun Activity.type(prefix: String, value: String) {
    val n = semanticNodes().first { it.text().startsWith(prefix) && it.config.getOrNull(SemanticsActions.SetText) != null }
    n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
}

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val cleanups = mutableListOf<() -> Unit>()

    @After fun tearDown() { cleanups.asReversed().forEach { runCatching(it) } }

    @Test fun launchListsStationsAndPlaysThePickedOne() {
        val radio = IcyStreamServer(listOf("Nina Vale - Copper Sky"), 60_000).also { s -> cleanups += { s.close() } }
        cleanups += bindPlaybackService(app)
        watchComposeRoots()
        StationStore.init(app)
        val local = RadioStation("Local Test FM", radio.url, "mp3")
        StationStore.add(local)
        val ac = Robolectric.buildActivity(MainActivity::class.java).setup()
        cleanups += { ac.pause().stop().destroy() }
        val activity = ac.get()
        idleUntil("the main screen") { activity.texts().any { it.startsWith("▸ Stations") } }

        // The station menu: every seed station, the local one among them, sorted by name (no saves).
        activity.click("▸ Stations")
        idleUntil("the station menu", shown = { activity.texts() }) { activity.texts().any { "  (0)" in it } }
        val sorted = StationStore.all.value.map { it.name }.sortedBy { it.lowercase() }
        val list = activity.semanticNodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        val seen = mutableSetOf<String>()
        for (i in sorted.indices) {
            list.config[SemanticsActions.ScrollToIndex].action!!.invoke(i)
            idleUntil("row $i") { activity.texts().any { it.startsWith(sorted[i] + "  (0)") } }
            seen += activity.texts().filter { t -> sorted.any { t.startsWith("$it  (") } }.map { it.substringBefore("  (") }
        }
        assertTrue(seen.containsAll(SeedStations.stations.map { it.name } + local.name))

        // Picking it plays it through the PlaybackConnection and tunes the recorder to it.
        list.config[SemanticsActions.ScrollToIndex].action!!.invoke(sorted.indexOf(local.name))
        idleUntil("the local row") { activity.texts().any { it.startsWith("Local Test FM  (0)") } }
        activity.click("Local Test FM  (0)")
        val playback = (activity as MainActivity).playback
        idleUntil("the local stream playing") { playback.isPlaying && playback.current?.mediaId == radio.url }
        assertTrue(radio.connections > 0)
        runStartedRecorders(app, cleanups)
        assertEquals(RecorderService.state.value.station, local.name)
        assertTrue(RecorderService.state.value.recording)
        // The overlay card merges the station with the artist and title once they arrive; menu rows carry "  (n)".
        idleUntil("the overlay naming the station") { activity.texts().any { it.startsWith(local.name) && "  (" !in it } }
    }
}

/*
 * Robolectric tests for the visualizer: the preset picker, remembering the chosen preset across
 * restarts, CRT warp per preset, preset changes on new track titles unless locked, and casting to
 * an external display. NATIVE graphics mode lets the real CRT RuntimeShader compile. showPicker
 * loads the shipped names and composes the picker with shared state holders, pick clicks an entry,
 * and watch runs the lock sync and one track-change check for a given title. Every CastController
 * comes from castController() so tearDown can stop and unregister it.
 */
package org.bradelio.tarv.viz

import android.app.Presentation
import android.content.Context
import android.graphics.RuntimeShader
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.bradelio.tarv.MainActivity
import org.bradelio.tarv.playback.PlaybackConnection
import org.bradelio.tarv.record.RecorderUiState
import org.bradelio.tarv.ui.CRT_AGSL
import org.bradelio.tarv.ui.CastController
import org.bradelio.tarv.ui.CrtState
import org.bradelio.tarv.ui.OverlayMode
import org.bradelio.tarv.ui.PresetListContent
import org.bradelio.tarv.ui.VisualStateHolder
import org.bradelio.tarv.ui.presetLockSync
import org.bradelio.tarv.ui.presetNamePoller
import org.bradelio.tarv.ui.presetNamesRefresh
import org.bradelio.tarv.ui.trackChangeWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisualizerTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val ctx: Context get() = compose.activity
    private val crt = CrtState()
    private val names = mutableStateOf<List<String>>(emptyList())
    private val shown = mutableStateOf(true)
    private val presetName = mutableStateOf("")
    private var cast: CastController? = null

    @After fun tearDown() { cast?.stop(); cast?.unregister() }

    /**
     * Runs every task due on the main looper without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The picker panel as the main screen shows it, with the real CRT shader (compiled in NATIVE mode). */
    private fun showPicker(cast: CastController, phone: VisualizerView) {
        // Loads the shipped names into names before composing, so the list is already filled on
        // the first frame.
        runBlocking { presetNamesRefresh(shown, names, ctx) }
        compose.setContent {
            BoxWithConstraints {
                // PresetListContent returns a lambda over the BoxWithConstraints scope, invoked
                // directly here.
                PresetListContent(
                    LocalDensity.current, crt, RuntimeShader(CRT_AGSL), names.value, cast, phone, ctx,
                    mutableIntStateOf(0), presetName, shown,
                ).invoke(this)
            }
        }
        compose.waitForIdle()
    }

    private fun pick(name: String) {
        // Picking hides the panel, so it is shown again before each click.
        shown.value = true
        compose.onNodeWithText(name).performClick()
        compose.waitForIdle()
    }

    /**
     * Kept in cast so tearDown can stop and unregister it.
     */
    private fun castController() = CastController(ctx).also { cast = it }

    @Test fun pickerListsShippedNamesPicksAndRemembers() {
        val phone = VisualizerView(ctx)
        showPicker(castController(), phone)
        // The shipped presets in alphabetical order.
        assertEquals(listOf("Aurora", "Drift", "Ember", "Tunnel", "Vortex"), names.value)
        names.value.forEach { compose.onNodeWithText(it).assertIsDisplayed() }

        pick("Ember")
        assertEquals("Ember", phone.renderer.currentName)
        assertEquals("Ember", presetName.value)
        assertFalse(shown.value)
        // A restart: a new view starts on the picked preset.
        assertEquals("Ember", VisualizerView(ctx).renderer.currentName)
    }

    /**
     * Depth-first search of the view tree for the first VisualizerView.
     */
    private fun find(v: View): VisualizerView? =
        v as? VisualizerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    @Test fun mainScreenShowsRememberedPreset() {
        VisualStateHolder.setPreset(ctx, "Drift")
        val app = ctx.applicationContext as android.app.Application
        // MainActivity binds to PlaybackService, so the service is built and its session binder
        // registered before the activity starts.
        val sc = Robolectric.buildService(org.bradelio.tarv.playback.PlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(android.content.ComponentName(app,
            org.bradelio.tarv.playback.PlaybackService::class.java),
            sc.get().onBind(android.content.Intent(androidx.media3.session.MediaSessionService.SERVICE_INTERFACE)))
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // One second of looper time lets the activity finish attaching its views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val phone = find(act.window.decorView)!!
        assertTrue(phone.isAttachedToWindow)
        assertEquals("Drift", phone.renderer.currentName)
        sc.destroy()
    }

    /**
     * Tunnel turns warp on with some CRT strength, and Aurora turns it off again.
     */
    @Test fun warpOnlyForWarpNames() {
        val phone = VisualizerView(ctx)
        showPicker(castController(), phone)
        pick("Tunnel")
        assertTrue(crt.warp)
        assertTrue(crt.strength > 0f)
        pick("Aurora")
        assertFalse(crt.warp)
    }

    /**
     * Runs the lock sync, then one pass of the track-change watcher that sees title as the current
     * title and lastKey as the previous one.
     */
    private fun watch(cast: CastController, phone: VisualizerView, title: String?, locked: MutableState<Boolean>,
                      lastKey: MutableState<String?>) = runBlocking {
        presetLockSync(phone, cast, locked)
        trackChangeWatcher(
            PlaybackConnection(ctx), crt, mutableStateOf(OverlayMode.LIVE),
            mutableStateOf(RecorderUiState(nowTitle = title)), lastKey, mutableFloatStateOf(0f), locked, cast, phone,
        )
    }

    @Test fun newTitleMovesPresetUnlessLocked() {
        val cast = castController()
        val phone = VisualizerView(ctx)
        val locked = mutableStateOf(false)
        val key = mutableStateOf<String?>(null)
        watch(cast, phone, "A - One", locked, key)
        assertEquals("Aurora", phone.renderer.currentName) // the first title is only recorded
        watch(cast, phone, "B - Two", locked, key)
        // The second title moves from Aurora to the next preset in the list, Drift.
        assertEquals("Drift", phone.renderer.currentName)
        watch(cast, phone, " ", locked, key) // a blank title is no title
        assertEquals("Drift", phone.renderer.currentName)

        locked.value = true
        watch(cast, phone, "C - Three", locked, key)
        assertTrue(phone.locked)
        assertEquals("Drift", phone.renderer.currentName)
        assertTrue(crt.strength > 0f) // the CRT effect still fires

        // The name the poller remembers is the one a restart shows.
        runTest {
            // 600 ms of virtual time lets the poller read the current preset and store its name.
            val job = launch { presetNamePoller(ctx.getSharedPreferences("tarv", 0), cast, phone, presetName) }
            advanceTimeBy(600)
            job.cancel()
        }
        assertEquals("Drift", presetName.value)
        assertEquals("Drift", VisualizerView(ctx).renderer.currentName)
        // A remembered name no longer shipped falls back to the first preset.
        ctx.getSharedPreferences("tarv", 0).edit().putString("last_preset_name", "Gone").commit()
        assertEquals("Aurora", VisualizerView(ctx).renderer.currentName)
    }

    @Test fun castToExternalDisplay() {
        val cast = castController()
        val phone = VisualizerView(ctx)
        // No display: nothing to cast to, and presets stay on the phone.
        assertEquals(CastController.State.Unavailable, cast.state.value)
        cast.start("Ember")
        assertNull(cast.activeView)
        assertSame(phone, cast.active(phone))

        // Adds a display, then idles so the controller hears about it and becomes Available on
        // that display.
        val id = ShadowDisplayManager.addDisplay("w480dp-h320dp", 2)
        idle()
        val st = cast.state.value
        assertTrue(st is CastController.State.Available && st.display.displayId == id)

        showPicker(cast, phone)
        cast.start(phone.renderer.currentName)
        idle()
        // Casting shows a Presentation on the added display, and the active view is the one inside
        // it.
        val shownOn = ShadowDialog.getLatestDialog() as Presentation
        val view = cast.activeView!!
        assertTrue(shownOn.isShowing)
        assertEquals(id, shownOn.display.displayId)
        assertSame(shownOn.window!!.decorView, view.rootView)
        assertSame(view, cast.active(phone))

        // A pick while casting changes the preset on both the cast view and the phone.
        pick("Vortex")
        assertEquals("Vortex", view.renderer.currentName)
        assertEquals("Vortex", phone.renderer.currentName)
        val key = mutableStateOf<String?>("A - One")
        watch(cast, phone, "B - Two", mutableStateOf(false), key)
        // A title change moves the cast view on from Vortex, the last name, to Aurora, wrapping to
        // the start of the list.
        assertEquals("Aurora", view.renderer.currentName)

        // Removing the display makes the controller Unavailable, drops the active view and
        // dismisses the Presentation.
        ShadowDisplayManager.removeDisplay(id)
        idle()
        assertEquals(CastController.State.Unavailable, cast.state.value)
        assertNull(cast.activeView)
        assertFalse(shownOn.isShowing)
    }
}

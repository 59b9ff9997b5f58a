package org.bradelio.tarv

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.PixelCopy
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.stubs.CollectorServer
import org.bradelio.tarv.stubs.CoverArtServer
import org.bradelio.tarv.stubs.IcyStreamServer
import org.bradelio.tarv.stubs.ListenBrainzServer
import org.bradelio.tarv.stubs.MediaStoreProvider
import org.bradelio.tarv.ui.StationStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start program (README): `mvn -B -q test -Dtest=StartMain`. Runs the
 * stand-ins on 127.0.0.1 with the app's base URLs pointed at them, adds a station for the local
 * stream, launches MainActivity from the manifest's launcher intent with the real services, plays
 * the station for a few seconds, saves the screen to target/start.png and prints the texts shown.
 * Its name matches no test pattern, so only that command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartMain {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun start() {
        val closers = mutableListOf<() -> Unit>()
        try {
            val radio = IcyStreamServer(listOf("Nina Vale - Copper Sky", "Otto Brand - Low Tide"), 4_000)
            closers += { radio.close() }
            val covers = CoverArtServer().apply { addSong("Nina Vale", "Copper Sky"); addSong("Otto Brand", "Low Tide") }
            val collector = CollectorServer()
            val listenBrainz = ListenBrainzServer(emptyMap())
            for ((prop, base, server) in listOf(Triple("tarv.collector.base", collector.baseUrl, collector),
                    Triple("tarv.listenbrainz.base", listenBrainz.base, listenBrainz), Triple("tarv.coverart.base", covers.base, covers))) {
                System.setProperty(prop, base); closers += { server.close(); System.clearProperty(prop) }
                println("$prop = $base")
            }
            Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
            closers += bindPlaybackService(app)
            watchComposeRoots()
            StationStore.init(app)
            StationStore.add(RadioStation("Local Test FM", radio.url, "mp3"))

            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity::class.java.name)
            val ac = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
            closers += { ac.pause().stop().destroy() }
            val activity = ac.get()
            idleUntil("the main screen") { activity.texts().isNotEmpty() }
            activity.click("▸ Stations")
            idleUntil("the station menu") { activity.texts().any { it.startsWith("Local Test FM") } }
            activity.click("Local Test FM")
            idleUntil("playback") { activity.playback.isPlaying }
            runStartedRecorders(app, closers)
            val end = System.currentTimeMillis() + 5_000
            idleUntil("a few seconds", 10_000) { runStartedRecorders(app, closers); System.currentTimeMillis() > end }

            val bmp = Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888)
            var copied = false
            PixelCopy.request(activity.window, bmp, { copied = true }, Handler(Looper.getMainLooper()))
            idleUntil("the screenshot") { copied }
            val out = File("target/start.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved to ${out.absolutePath}")
            println("texts shown:")
            activity.texts().forEach { println("  $it") }
        } finally {
            closers.asReversed().forEach { runCatching(it) }
        }
    }
}

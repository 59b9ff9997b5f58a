package org.bradelio.tarv.playback

import android.content.Context
import androidx.media3.common.Player
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.record.RecorderService
import org.bradelio.tarv.ui.StationStore

/**
 * Pure wrap-around neighbor search — the core of prev/next station. Keyed on URL
 * (not list index); an unknown `currentUrl` falls back to the first station. Empty → null.
 */
fun neighborStation(list: List<RadioStation>, currentUrl: String?, delta: Int): RadioStation? {
    if (list.isEmpty()) return null
    // step passes the item's mediaId here, so a match needs the station's mediaId to equal its
    // url.
    val i = list.indexOfFirst { it.url == currentUrl }
    if (i < 0) return list.first()
    val n = list.size
    // mod is never negative: with n = 5, i = 0 and delta = -1 give 4, and i = 4 and delta = +1
    // give 0.
    return list[(i + delta).mod(n)]
}

/**
 * One implementation of "move to the neighboring station": switches the live stream,
 * retunes the recorder ([RecorderService]) and remembers the station.
 */
class StationSwitcher(private val context: Context, private val player: () -> Player) {
    /** Skip to the next saved station (wraps around). */
    fun next() = step(+1)

    /** Skip to the previous saved station (wraps around). */
    fun prev() = step(-1)

    /**
     * Switches the audio first, then the recorder. apply() writes the preferences in the
     * background.
     */
    fun switchTo(st: RadioStation) {
        val p = player()
        p.setMediaItem(st.toLiveMediaItem(context))
        p.prepare(); p.play()

        // Retune the recorder to the new station.
        RecorderService.tune(context, st)

        // Remember the new station as the last one played.
        context.getSharedPreferences("tarv", Context.MODE_PRIVATE).edit()
            .putString("last_station_url", st.url)
            .putString("last_station_name", st.name)
            .putString("last_station_codec", st.codec)
            .apply()
    }

    private fun step(delta: Int) {
        // An empty station list makes this a no-op.
        val next = neighborStation(StationStore.all.value, player().currentMediaItem?.mediaId, delta) ?: return
        switchTo(next)
    }
}

/*
 * Publishes overlay info for the current mode to OverlayState. LIVE splits the recorder's
 * now-playing title into artist and title and publishes that at once, then looks up a cover on the
 * IO dispatcher and adds it afterwards. LIBRARY reads the metadata and media URI of the current
 * playback item. IDLE publishes an info carrying only the mode.
 */
package org.bradelio.tarv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bradelio.tarv.art.EmbeddedArt
import org.bradelio.tarv.model.EXTRA_RAW_ARTIST
import org.bradelio.tarv.playback.PlaybackConnection
import org.bradelio.tarv.record.CoverArt
import org.bradelio.tarv.record.RecorderUiState
import org.bradelio.tarv.record.parseArtistTitle

internal suspend fun overlayInfoEffect(
    playback: PlaybackConnection,
    mode: MutableState<OverlayMode>,
    rec: State<RecorderUiState>,
) {
    when (readMode(mode)) {
        OverlayMode.LIVE -> {
            val ui = readRec(rec)
            // When parsing returns null, artist stays null, the whole nowTitle becomes the title,
            // and no cover lookup runs.
            val p = parseArtistTitle(ui.nowTitle)
            // show the parsed title immediately; swap in the cover when it resolves.
            OverlayState.set(
                OverlayInfo(
                    mode = OverlayMode.LIVE,
                    station = ui.station,
                    artist = p?.first,
                    title = p?.second ?: ui.nowTitle,
                ),
            )
            if (p != null) {
                val art = withContext(Dispatchers.IO) { CoverArt.lookup(p.first, p.second)?.coverUrl }
                // The mode is checked again after the lookup because OverlayState may have left
                // LIVE while it ran. The copy keeps whatever the other fields hold at that moment.
                if (art != null && OverlayState.current().mode == OverlayMode.LIVE) {
                    OverlayState.set(OverlayState.current().copy(cover = art))
                }
            }
        }
        OverlayMode.LIBRARY -> {
            val md = playback.current?.mediaMetadata
            // Both values are read through playback.current, so without a current item station,
            // artist, title and cover all stay null.
            val uri = playback.current?.localConfiguration?.uri
            // prefer the raw artist from extras; fall back to the metadata artist
            val artist = md?.extras?.getString(EXTRA_RAW_ARTIST)
                ?: md?.artist?.toString()
            OverlayState.set(
                OverlayInfo(
                    mode = OverlayMode.LIBRARY,
                    station = md?.albumTitle?.toString(),
                    artist = artist,
                    title = md?.title?.toString(),
                    cover = uri?.let(::EmbeddedArt), // library art from embedded tags
                ),
            )
        }
        OverlayMode.IDLE -> OverlayState.set(OverlayInfo(OverlayMode.IDLE))
    }
}

/*
 * Builds the main screen's bars and panels from state that the caller owns and passes in. TopBar
 * only flips dialog flags and starts or stops the cast. OverlayCard shows what is playing and
 * loads its cover off the main thread. TransportBar sends prev, next, play and the heart either to
 * the player queue or to stations, depending on OverlayMode. unheart hands removal to TrackOps and
 * bumps a reload counter. LibraryTracks lists saved tracks, and a tap plays the whole list as a
 * queue in library mode.
 */
package org.bradelio.tarv.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bradelio.tarv.art.EmbeddedArt
import org.bradelio.tarv.record.CoverArt
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.Track
import org.bradelio.tarv.playback.PlaybackConnection
import org.bradelio.tarv.playback.neighborStation
import org.bradelio.tarv.playback.toMediaItem
import org.bradelio.tarv.record.RecorderService
import org.bradelio.tarv.sync.TrackOps

/**
 * Icon size handed to every transport icon composable in TransportBar.
 */
internal const val CTRL_ICON = 28f

/** Top bar: the preset name (opens the picker), lock, cast, library, settings and add stream. */
@Composable
internal fun TopBar(
    modifier: Modifier,
    presetName: MutableState<String>,
    presetLocked: MutableState<Boolean>,
    cast: CastController,
    showPresets: MutableState<Boolean>,
    showTracks: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    showAdd: MutableState<Boolean>,
) {
    Row(modifier.fillMaxWidth().background(TarvColors.bg.copy(alpha = 0.6f)).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // A blank preset name shows as a dash, and tapping the name toggles the preset picker.
        Text(presetName.value.ifBlank { "—" },
            Modifier.weight(1f).clickable { showPresets.value = !showPresets.value }.padding(8.dp),
            style = crtText(MaterialTheme.typography.bodyMedium, TarvColors.onBg), maxLines = 1, overflow = TextOverflow.Ellipsis)
        IconButton({ presetLocked.value = !presetLocked.value }) { PresetLockIcon(presetLocked)() }
        // A non-null activeView means a cast is running, so the tap stops it. Otherwise it starts
        // one with the current preset, where a blank name becomes null and no preset is loaded.
        // start returns without effect when no external display is Available.
        IconButton({ if (cast.activeView != null) cast.stop() else cast.start(presetName.value.ifBlank { null }) }) {
            CastIcon(cast.activeView != null, cast.state)()
        }
        // Toggles the library panel; the icon takes the accent tint while the panel is open.
        IconButton({ showTracks.value = !showTracks.value }) {
            Icon(Icons.Filled.LibraryMusic, "library", tint = if (showTracks.value) TarvColors.accent else TarvColors.onBg)
        }
        // Settings and add stream only open their dialogs; closing is left to those dialogs.
        IconButton({ showSettings.value = true }) { Icon(Icons.Filled.Settings, "settings", tint = TarvColors.onBg) }
        IconButton({ showAdd.value = true }) { Icon(Icons.Filled.Add, "add stream", tint = TarvColors.onBg) }
    }
}

/** The overlay card: station, artist and title; a cover shows as a plain square. Tap opens the station menu. */
@Composable
internal fun OverlayCard(info: OverlayInfo, fallbackStation: String?, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).background(TarvColors.bg.copy(alpha = 0.6f)).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The cover is a found cover's URL on live radio, or the file's embedded picture in the library.
        val ctx = LocalContext.current
        // produceState restarts whenever info.cover changes. art stays null until the load
        // finishes, and it also stays null when the download or decode gives nothing.
        val art by produceState<Bitmap?>(null, info.cover) {
            value = withContext(Dispatchers.IO) {
                // A String cover is a URL that is downloaded and decoded, an EmbeddedArt cover
                // reads the file's picture, and any other value gives no bitmap.
                when (val c = info.cover) {
                    is String -> CoverArt.download(c)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    is EmbeddedArt -> c.bitmap(ctx)
                    else -> null
                }
            }
        }
        // Space for a cover is kept only when one is set; while it loads, or if it fails, a 56dp
        // square in the panel color stands in.
        if (info.cover != null) {
            art?.let { Image(it.asImageBitmap(), null, Modifier.size(56.dp), contentScale = ContentScale.Crop) }
                ?: Box(Modifier.size(56.dp).background(TarvColors.panel))
            Spacer(Modifier.width(12.dp))
        }
        Column {
            // The station name falls back to the caller's name, then to a "▸ Stations" prompt.
            Text(info.station ?: fallbackStation ?: "▸ Stations", style = crtText(MaterialTheme.typography.labelLarge, TarvColors.radioCyan),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            info.artist?.let { Text(it, style = crtText(MaterialTheme.typography.bodyMedium, TarvColors.dim), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            info.title?.let { Text(it, style = crtText(MaterialTheme.typography.titleMedium, TarvColors.onBg), maxLines = 2, overflow = TextOverflow.Ellipsis) }
        }
    }
}

/**
 * Previous / play-pause / next, then the heart: live radio saves the track, library mode removes
 * it. Live prev/next move between stations; library prev/next move in the queue.
 */
@Composable
internal fun TransportBar(
    modifier: Modifier,
    playback: PlaybackConnection,
    mode: MutableState<OverlayMode>,
    curStation: MutableState<RadioStation?>,
    allStations: State<List<RadioStation>>,
    tracks: State<List<Track>>,
    likedNow: MutableState<Boolean>,
    crtState: CrtState,
    prefs: SharedPreferences,
    showTracks: MutableState<Boolean>,
    suppressTearUntil: MutableFloatState,
    consentTarget: MutableState<String>,
    trashLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    tracksReload: MutableIntState,
) {
    val ctx = LocalContext.current
    // In library mode the sign of delta picks next or prev in the player queue. Otherwise
    // neighborStation picks a station from the current URL, and a null result leaves playback
    // unchanged.
    val step = { delta: Int ->
        if (mode.value == OverlayMode.LIBRARY) { if (delta > 0) playback.next() else playback.prev() }
        else neighborStation(allStations.value, curStation.value?.url, delta)?.let {
            tuneStation(ctx, playback, crtState, prefs, curStation, mode, showTracks, suppressTearUntil, it)
        }
    }
    Row(modifier.fillMaxWidth().background(TarvColors.bg.copy(alpha = 0.8f)).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
        IconButton({ step(-1) }) { PreviousIcon(CTRL_ICON, mode)() }
        IconButton({
            // Nothing loaded yet: start the last live station.
            if (playback.hasMedia) playback.togglePlayPause()
            else backToRadio(curStation, ctx, playback, crtState, prefs, mode, showTracks, suppressTearUntil)
        }) { PlayPauseIcon(playback, CTRL_ICON)() }
        IconButton({ step(+1) }) { SkipNextIcon(CTRL_ICON, mode)() }
        if (mode.value == OverlayMode.LIBRARY) {
            // The playing track is the one whose id, as a string, equals the current mediaId; with
            // no match the remove button is disabled.
            val t = tracks.value.firstOrNull { it.id.toString() == playback.current?.mediaId }
            IconButton({ t?.let { unheart(ctx, it, consentTarget, trashLauncher, tracksReload) } }, enabled = t != null) {
                RemoveFromLibraryIcon(CTRL_ICON)()
            }
        } else {
            // Liking needs live mode and a station marked recordable; otherwise the button is
            // disabled and the icon is drawn as not recordable.
            val recordable = mode.value == OverlayMode.LIVE && curStation.value?.recordable == true
            IconButton({ RecorderService.like() }, enabled = recordable) { LikeIcon(recordable, CTRL_ICON, likedNow)() }
        }
    }
}

/** Remove a saved track (trash, ListenBrainz unlove, sync tombstone); asks consent when needed. */
internal fun unheart(
    ctx: android.content.Context,
    t: Track,
    consentTarget: MutableState<String>,
    trashLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    tracksReload: MutableIntState,
) = TrackOps.unheart(ctx, t.id, t.artist, t.title,
    onNeedConsent = { s -> consentTarget.value = "unheart"; trashLauncher.launch(IntentSenderRequest.Builder(s).build()) },
    onDone = { tracksReload.intValue++ })

/** The saved tracks of the current station: a list, or a grid on a wide screen. Tap plays them as a queue. */
@Composable
internal fun LibraryTracks(
    items: List<Track>,
    playback: PlaybackConnection,
    mode: MutableState<OverlayMode>,
    manageTrack: MutableState<Track?>,
    wide: Boolean,
) {
    // With nothing playing, currentId is empty.
    val currentId = playback.current?.mediaId ?: ""
    // Stops any running recording, queues every listed track starting at index i, then switches
    // the overlay to library mode.
    val play = { i: Int ->
        RecorderService.stopIfRunning()
        playback.playQueue(items.map { it.toMediaItem() }, i)
        writeMode(mode, OverlayMode.LIBRARY)
    }
    val onManage = { t: Track -> manageTrack.value = t }
    // Track ids serve as lazy item keys, so they must be unique within items, because lazy layouts
    // reject duplicate keys.
    val key = { _: Int, t: Track -> t.id }
    // Shared panel style, capped at 420dp tall so a long list scrolls inside it.
    val panel = Modifier.fillMaxWidth().heightIn(max = 420.dp).background(TarvColors.bg.copy(alpha = 0.88f))
    if (items.isEmpty()) {
        Text("No saved tracks here yet", panel.padding(16.dp), style = crtText(MaterialTheme.typography.bodyMedium, TarvColors.dim))
    } else if (wide) {
        val content = LibraryGridItemContent(items, currentId, onManage, play)
        LazyVerticalGrid(GridCells.Adaptive(180.dp), panel) {
            items(items.size, LibraryGridItemKey(key, items), LibraryGridItemSpan({ _, _, _ -> GridItemSpan(1) }, items),
                LibraryGridContentType(items)) { i -> content(this, i) }
        }
    } else {
        // Narrow screens get one column with the same tap and manage actions.
        val content = LibraryBrowseItemContent(items, currentId, onManage, play)
        LazyColumn(panel) {
            items(items.size, LibraryBrowseItemKey(key, items), LibraryBrowseContentType(items)) { i -> content(this, i) }
        }
    }
}

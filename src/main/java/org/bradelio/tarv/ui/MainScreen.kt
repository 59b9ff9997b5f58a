/*
 * Builds the app's main screen and owns all of its shared state: every state holder the panels,
 * effects, transport bar and dialogs use is remembered here and passed down. Inputs arrive as
 * StateFlows (stations, recorder, sync pass, overlay card) and as playback properties.
 * LaunchedEffects keyed on those values rerun the helper effects, each cancelling its previous run
 * when a key changes. The library is reread from MediaStore, grouped by owning station, and used
 * both to sort the station menu and to filter the library panel. Only one of the station menu,
 * preset list and library panel is drawn at a time, above a single persistent visualizer view.
 */
package org.bradelio.tarv.ui

import android.app.Activity
import android.content.Context
import android.graphics.RuntimeShader
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bradelio.tarv.discover.ImportedStation
import org.bradelio.tarv.discover.Suggestion
import org.bradelio.tarv.index.MediaStoreIndexer
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.Track
import org.bradelio.tarv.playback.PlaybackConnection
import org.bradelio.tarv.record.RecorderService
import org.bradelio.tarv.sync.FutroDiscovery
import org.bradelio.tarv.sync.PendingTrash
import org.bradelio.tarv.sync.SyncEngine
import org.bradelio.tarv.sync.SyncService
import org.bradelio.tarv.viz.VisualizerView

/** The discover dialog's state: shared with the file picker, whose result fills it. */
internal class DiscoverState {
    val busy = mutableStateOf(false)
    val err = mutableStateOf("")
    /**
     * Null means nothing fetched or the lookup failed. An empty list means the lookup found
     * nothing.
     */
    val suggestions = mutableStateOf<List<Suggestion>?>(null)
    val imported = mutableStateOf<List<ImportedStation>>(emptyList())
    val via = mutableStateOf("")
    /**
     * URLs already added from this dialog, so their rows can show as added.
     */
    val addedUrls = mutableStateOf<Set<String>>(emptySet())
    /**
     * How many stations the last "add all" press added. Zero hides the count.
     */
    val addAllDone = mutableStateOf(0)
    val addError = mutableStateOf<String?>(null)
}

/**
 * The main screen: the visualizer under the CRT look, the top bar, the overlay card, the station
 * menu, preset picker and library over it, the transport bar, the heart burst and the dialogs,
 * with the effects that keep them in step with playback and the recorder.
 */
@Composable
fun MainScreen(playback: PlaybackConnection) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // The same preference file holds the last tuned station, which backToRadio reads.
    val prefs = remember { ctx.getSharedPreferences("tarv", Context.MODE_PRIVATE) }
    val crtState = remember { CrtState() }
    // Three shader instances, one for each CRT surface drawn below: the visualizer, the station
    // menu and the preset list.
    val shaders = remember { List(3) { RuntimeShader(CRT_AGSL) } }
    val cast = remember { CastController(ctx) }
    // The view starts on the remembered preset itself.
    val phoneView = remember { VisualizerView(ctx) }

    val mode = remember { mutableStateOf(OverlayMode.IDLE) }
    val curStation = remember { mutableStateOf<RadioStation?>(null) }
    val tracks = remember { mutableStateOf<List<Track>>(emptyList()) }
    // A counter that exists only to be bumped. Each change restarts the library read below.
    val tracksReload = remember { mutableIntStateOf(0) }
    val allStations = StationStore.all.collectAsState()
    val rec = RecorderService.state.collectAsState()
    val syncPass = SyncService.state.collectAsState()
    val stationMenu = remember { mutableStateOf(false) }
    val manageStation = remember { mutableStateOf<RadioStation?>(null) }
    val renameStation = remember { mutableStateOf<RadioStation?>(null) }
    val similarSeed = remember { mutableStateOf<RadioStation?>(null) }
    val showDiscover = remember { mutableStateOf(false) }
    val showTracks = remember { mutableStateOf(false) }
    val manageTrack = remember { mutableStateOf<Track?>(null) }
    val showPresets = remember { mutableStateOf(false) }
    val presetNames = remember { mutableStateOf<List<String>>(emptyList()) }
    val presetName = remember { mutableStateOf("") }
    val presetLocked = remember { mutableStateOf(false) }
    val likedNow = remember { mutableStateOf(false) }
    val heartTrigger = remember { mutableIntStateOf(0) }
    // A point on the CRT clock. tuneStation sets it 1.5 s past the current time.
    val suppressTearUntil = remember { mutableFloatStateOf(0f) }
    val lastTrackKey = remember { mutableStateOf<String?>(null) }
    val showSettings = remember { mutableStateOf(false) }
    val showAdd = remember { mutableStateOf(false) }
    // Bar heights in pixels, measured with onSizeChanged and passed to the panels that must avoid
    // the bars.
    val topBarPx = remember { mutableIntStateOf(0) }
    val bottomBarPx = remember { mutableIntStateOf(0) }
    val consentTarget = remember { mutableStateOf("") }
    val heartScale = remember { Animatable(1f) }
    val heartAlpha = remember { Animatable(0f) }
    val discover = remember { DiscoverState() }

    // A null URI means the picker was cancelled, and nothing changes. busy is set before the
    // coroutine starts so the spinner appears at once.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        discover.busy.value = true; discover.err.value = ""
        scope.launch {
            with(discover) { pickFile(ctx, uri, busy, err, suggestions, imported, via, scope) }
        }
    }
    // "sync" asks for the pending trash of files the app does not own; "unheart" for one removal.
    val trashLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { r ->
        if (consentTarget.value == "sync") {
            // Only the "sync" request changes the pending trash list: it is cleared when allowed
            // and marked as asked when refused. Any result still bumps tracksReload so the library
            // is reread.
            if (r.resultCode == Activity.RESULT_OK) PendingTrash.clear(ctx) else PendingTrash.markAsked(ctx)
        }
        tracksReload.intValue++
    }

    // The library, read again after each save, each removal and each finished sync pass; counts go
    // to the owning station.
    LaunchedEffect(rec.value.saved, tracksReload.intValue, syncPass.value.phase is SyncEngine.Phase.Done) {
        // Any failure of the index query gives an empty library rather than an error.
        tracks.value = withContext(Dispatchers.IO) {
            runCatching { MediaStoreIndexer(ctx.contentResolver).query() }.getOrDefault(emptyList())
        }
    }
    val savedCounts = remember(tracks.value, allStations.value) {
        // Counts are keyed by station name, and tracks with no owning station count under
        // "Others". For example, three tracks owned by "Jazz" and one unowned track give {"Jazz":
        // 3, "Others": 1}.
        tracks.value.groupingBy { ownerOf(it.station, allStations.value)?.name ?: OTHERS.name }.eachCount()
    }
    val sortedStations = remember(savedCounts, allStations.value) {
        // Stations are ordered by saved count, then by lowercase name. OTHERS is appended only
        // when at least one track has no owner.
        allStations.value.sortedWith(SavedCountDescending(savedCounts).thenBy(LowercaseAscending()) { it.name }) +
            listOfNotNull(OTHERS.takeIf { tracks.value.any { t -> ownerOf(t.station, allStations.value) == null } })
    }

    // The CRT clock: a tick on a frame about every 16 ms (the wait keeps an idle test looper from
    // running frames forever).
    LaunchedEffect(crtState) {
        // The first frame only sets the start time. Each later tick gets the elapsed seconds:
        // frames 16,700,000 ns apart give 0.0167. The loop ends when the effect is cancelled.
        var last = withFrameNanos { it }
        while (true) {
            delay(16)
            withFrameNanos { t -> crtState.tick((t - last) / 1e9f); last = t }
        }
    }
    // Each effect below reruns whenever one of its keys changes, cancelling its earlier run.
    LaunchedEffect(playback.current) { liveStationSyncEffect(playback, curStation, crtState, mode, showTracks, suppressTearUntil) }
    LaunchedEffect(playback.ended) { backToRadioEffect(playback, mode, curStation, ctx, crtState, prefs, showTracks, suppressTearUntil) }
    LaunchedEffect(mode.value, rec.value.station, rec.value.nowTitle, playback.current) { overlayInfoEffect(playback, mode, rec) }
    LaunchedEffect(playback.current?.mediaId, rec.value.nowTitle) {
        trackChangeWatcher(playback, crtState, mode, rec, lastTrackKey, suppressTearUntil, presetLocked, cast, phoneView)
    }
    LaunchedEffect(cast.activeView) { presetNamePoller(prefs, cast, phoneView, presetName) }
    LaunchedEffect(showPresets.value) { presetNamesRefresh(showPresets, presetNames, ctx) }
    LaunchedEffect(presetLocked.value, cast.activeView) { presetLockSync(phoneView, cast, presetLocked) }
    // Keyed on the notice itself, so a new notice value runs the block again.
    LaunchedEffect(rec.value.notice) { NoticeToastBlock(rec, ctx)() }
    LaunchedEffect(owner) { TrashLifecycleBlock(owner.lifecycle, ctx, trashLauncher, consentTarget)() }
    // A new title clears the heart first; a like then bumps it and plays the burst.
    LaunchedEffect(rec.value.nowTitle) { likedResetter(likedNow) }
    // The burst effect below is keyed on the trigger's value, so each bump plays it once more.
    LaunchedEffect(rec.value.liked) { heartTriggerEffect(rec, heartTrigger, likedNow) }
    LaunchedEffect(heartTrigger.intValue) { heartBurstEffect(this, heartTrigger.intValue, heartScale, heartAlpha) }
    // Discovery starts once per time this screen enters the composition. The returned object runs
    // on disposal.
    DisposableEffect(Unit) { FutroDiscovery.start(ctx); FutroDiscoveryDisposable() }
    DisposableEffect(cast) { CastDisposable(cast) }
    DisposableEffect(phoneView) { VisualizerDisposable(phoneView) }
    DisposableEffect(owner, phoneView) {
        // The visualizer is a plain view, so this forwards the activity's pause to it. The resume
        // observer below does the same for resume.
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_PAUSE) phoneView.onPause() }
        owner.lifecycle.addObserver(obs)
        // The observer is removed when the owner or the view changes, or when the screen leaves
        // the composition.
        PauseObserverDisposable(owner, obs)
    }
    DisposableEffect(owner, phoneView) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) phoneView.onResume() }
        owner.lifecycle.addObserver(obs)
        ResumeObserverDisposable(owner, obs)
    }

    // The card comes from the app-wide overlay state and is redrawn whenever that flow emits.
    val info by OverlayState.info.collectAsState()
    Box(Modifier.fillMaxSize().background(TarvColors.bg)) {
        // Drawn first, so every panel, bar and the heart lie on top of the visualizer.
        AndroidView({ phoneView }, Modifier.fillMaxSize().crt(crtState, shaders[0]))
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            TopBar(Modifier.onSizeChanged { topBarPx.intValue = it.height }, presetName, presetLocked, cast, showPresets,
                showTracks, showSettings, showAdd)
            // Each panel is its own BoxWithConstraints, added and removed with its flag.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val panel = Modifier.fillMaxSize()
                Box(panel, contentAlignment = Alignment.BottomStart) {
                    // Tapping the card toggles the station menu and always closes the preset list,
                    // so the two never open together from here.
                    OverlayCard(info, curStation.value?.name) { stationMenu.value = !stationMenu.value; showPresets.value = false }
                }
                // The chain gives the station menu priority over presets and presets over the
                // library, so only one panel is ever drawn.
                if (stationMenu.value) BoxWithConstraints(panel, contentAlignment = Alignment.BottomStart) {
                    StationListContent(
                        density, crtState, shaders[1], sortedStations, savedCounts, ctx, tracks, allStations, playback, prefs,
                        bottomBarPx, curStation, manageStation, stationMenu, mode, showTracks, suppressTearUntil, similarSeed,
                        showDiscover,
                    )
                } else if (showPresets.value) BoxWithConstraints(panel) {
                    PresetListContent(density, crtState, shaders[2], presetNames.value, cast, phoneView, ctx, topBarPx,
                        presetName, showPresets)(this)
                } else if (showTracks.value) BoxWithConstraints(panel, contentAlignment = Alignment.BottomStart) {
                    LibraryTracks(
                        tracks.value.filter { t ->
                            val o = ownerOf(t.station, allStations.value)
                            // The OTHERS entry shows the unowned tracks. Any other station shows
                            // the tracks whose owner's URL matches it, and with no current station
                            // nothing matches.
                            if (curStation.value == OTHERS) o == null else o != null && o.url == curStation.value?.url
                        },
                        playback, mode, manageTrack, maxWidth > 600.dp,
                    )
                }
            }
            TransportBar(
                Modifier.onSizeChanged { bottomBarPx.intValue = it.height }, playback, mode, curStation, allStations, tracks,
                likedNow, crtState, prefs, showTracks, suppressTearUntil, consentTarget, trashLauncher, tracksReload,
            )
        }
        // The heart starts fully transparent and appears only while a burst animates its scale and
        // alpha.
        Icon(Icons.Filled.Favorite, null, Modifier.align(Alignment.Center).size(120.dp)
            .graphicsLayer { scaleX = heartScale.value; scaleY = heartScale.value; alpha = heartAlpha.value }, TarvColors.heart)
    }

    // Dialogs are called outside the Box and get the same state holders, so changes made in them
    // show on the screen at once.
    MainDialogs(
        playback, curStation, manageStation, renameStation, similarSeed, showDiscover, manageTrack, showSettings, showAdd,
        discover, filePicker, consentTarget, trashLauncher, tracksReload,
    )
}

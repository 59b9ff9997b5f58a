/*
 * Draws the main screen's dialogs from state holders that MainScreen owns and passes in. Each
 * dialog shows while its Boolean flag is true or its station or track holder is non-null, and
 * dismissing it resets that holder. Dialogs reach one another through these shared holders: the
 * station dialog's content gets renameStation, similarSeed and showDiscover, which can lead to the
 * rename or discover dialog. Slow work, namely the similar-station lookup and the stream probe,
 * runs on Dispatchers.IO and writes back into Compose state, which redraws the dialog. Track
 * removal uses the same trash launcher, consent target and tracksReload counter as MainScreen.
 */
package org.bradelio.tarv.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bradelio.tarv.discover.CollectorAccount
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.Track
import org.bradelio.tarv.net.icy.ProbeResult
import org.bradelio.tarv.net.icy.probeStream
import org.bradelio.tarv.playback.PlaybackConnection
import org.bradelio.tarv.scrobble.ScrobbleSettings
import org.bradelio.tarv.sync.SyncService

/** A section heading of the settings dialog. */
@Composable
private fun Heading(text: String) =
    Text(text, style = crtText(MaterialTheme.typography.titleSmall, TarvColors.accent))

/**
 * The main screen's dialogs: settings, discover, add stream, manage station, rename, manage track.
 * Each shows while its state holder is set.
 */
@Composable
internal fun MainDialogs(
    playback: PlaybackConnection,
    curStation: MutableState<RadioStation?>,
    manageStation: MutableState<RadioStation?>,
    renameStation: MutableState<RadioStation?>,
    similarSeed: MutableState<RadioStation?>,
    showDiscover: MutableState<Boolean>,
    manageTrack: MutableState<Track?>,
    showSettings: MutableState<Boolean>,
    showAdd: MutableState<Boolean>,
    discover: DiscoverState,
    filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    consentTarget: MutableState<String>,
    trashLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    tracksReload: MutableIntState,
) {
    val ctx = LocalContext.current
    // The scope is tied to this composable, so a probe still running is cancelled when MainDialogs
    // leaves the composition.
    val scope = rememberCoroutineScope()

    // Everything remembered inside this branch is forgotten when the dialog closes. Each opening
    // therefore starts with an empty link code, an empty token field and no errors.
    if (showSettings.value) {
        // Both are app-wide flows. Collecting them here redraws the dialog as soon as linking or
        // connecting changes the token or the scrobble state.
        val collectorToken = CollectorAccount.token.collectAsState()
        val scrobbleState = ScrobbleSettings.state.collectAsState()
        val linkCode = remember { mutableStateOf("") }
        val linkError = remember { mutableStateOf<String?>(null) }
        val linkBusy = remember { mutableStateOf(false) }
        val lbToken = remember { mutableStateOf("") }
        val lbError = remember { mutableStateOf<String?>(null) }
        val lbBusy = remember { mutableStateOf(false) }
        // This is read once per opening of the dialog. A null versionName shows as an empty
        // string.
        val version = remember { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" }
        AlertDialog(
            onDismissRequest = { showSettings.value = false },
            confirmButton = { TextButton({ showSettings.value = false }) { Text("Close") } },
            title = { Text("Settings") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Heading("Station collector")
                    AccountLinkSection(scope, collectorToken, linkCode, linkError, linkBusy)
                    Heading("ListenBrainz")
                    // The section gets the scope and its own token, error and busy holders, so its
                    // async work reports back into this dialog's state.
                    ScrobbleSettingsSection(ctx, scope, scrobbleState, lbToken, lbError, lbBusy)(this)
                    // The queue line shows only while ListenBrainz is connected. Its count is read
                    // during composition, so it is refreshed only when the dialog recomposes.
                    if (scrobbleState.value.connected) {
                        Text("${scrobbleQueueSize(ctx)} listens waiting to send", style = crtText(MaterialTheme.typography.bodySmall, TarvColors.dim))
                    }
                    // The sync section is given the collector token as well as the running flag,
                    // so it follows the station collector link made above.
                    SyncSettingsSection(SyncService.running, collectorToken)
                    Heading("Stations")
                    ResetStationsButton(ctx)
                    VersionInfo(version)
                }
            },
        )
    }

    // Discover has two entry points: a null seed means plain discover, where results come only
    // from a file import, and a station seed means a similar-station lookup.
    if (showDiscover.value) {
        val seed = similarSeed.value
        // Keyed on the seed, the effect reruns, and cancels any earlier run, whenever a different
        // seed is chosen.
        LaunchedEffect(seed) {
            with(discover) {
                // All results are cleared first so a previous seed's or import's list never shows
                // under the new title. addedUrls and addError are left as they are.
                err.value = ""; via.value = ""; suggestions.value = null; imported.value = emptyList(); addAllDone.value = 0
                // With no seed the effect stops after the reset and leaves the dialog empty until
                // a file is imported.
                if (seed == null) return@LaunchedEffect
                busy.value = true
                // runCatching turns any failure of the lookup into null, and a null result becomes
                // the error message below.
                suggestions.value = withContext(Dispatchers.IO) { runCatching { discoverSimilar(seed) }.getOrNull() }
                busy.value = false
                // For a seed named "Jazz FM", success sets via to "Similar to Jazz FM". A failure
                // leaves suggestions null and sets the error text instead.
                if (suggestions.value == null) err.value = "Couldn't reach the station service"
                else via.value = "Similar to ${seed.name}"
            }
        }
        // Both the suggestion rows and the import rows add through this one function, so every add
        // path goes through StationStore.
        val onAdd: (RadioStation) -> Boolean = StationStore::add
        AlertDialog(
            onDismissRequest = { showDiscover.value = false },
            confirmButton = { TextButton({ showDiscover.value = false }) { Text("Close") } },
            title = { Text(if (seed != null) "Similar stations" else "Discover stations") },
            text = {
                Column {
                    DiscoverDialogImportButton(seed, filePicker, discover.busy)
                    if (discover.busy.value) CircularProgressIndicator(Modifier.size(18.dp), TarvColors.radioCyan, 2.dp)
                    // These messages show in this order: source, error, then add error. Empty ones
                    // are skipped, and a null add error counts as empty.
                    for (msg in listOf(discover.via.value, discover.err.value, discover.addError.value.orEmpty())) {
                        if (msg.isNotEmpty()) Text(msg, style = crtText(MaterialTheme.typography.bodySmall, TarvColors.dim))
                    }
                    // A null list, whether not fetched or failed, is drawn as no rows.
                    val sugg = discover.suggestions.value.orEmpty()
                    val imp = discover.imported.value
                    // Suggestions and imported stations share one lazy list, suggestions first.
                    // The list is capped at 360 dp so the dialog stays on screen.
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        items(sugg.size, contentType = ItemsTypeLambda(ItemsDefaultNull, sugg)) { i ->
                            SuggestionListItem(i, sugg, scope, onAdd, discover.addedUrls, discover.addError)
                        }
                        val rows = StationItemContent(imp, { st -> ImportStationAction(st, onAdd, discover.addedUrls)() }, discover.addedUrls)
                        items(imp.size, contentType = StationContentType({ null }, imp)) { i -> rows.Item(this, i) }
                    }
                    // "Add all" appears only after an import. Its count line shows only once at
                    // least one station was added.
                    if (imp.isNotEmpty()) {
                        TextButton({ addAllImported(imp, onAdd, discover.addedUrls, discover.addAllDone) }) { AddAllLabel(imp) }
                        if (discover.addAllDone.value > 0) Text("${discover.addAllDone.value} added", style = crtText(MaterialTheme.typography.bodySmall, TarvColors.ok))
                    }
                }
            },
        )
    }

    // Adding a stream takes two presses. The first probes the URL ("Check"), and once the probe
    // reports the stream reachable the same button adds it ("Add").
    if (showAdd.value) {
        val url = remember { mutableStateOf("") }
        val result = remember { mutableStateOf<ProbeResult?>(null) }
        val probing = remember { mutableStateOf(false) }
        val name = remember { mutableStateOf("") }
        val r = result.value
        // A missing probe result and an unreachable one both leave ok false, so the button keeps
        // probing.
        val ok = r?.reachable == true
        AlertDialog(
            onDismissRequest = { showAdd.value = false },
            title = { Text("Add a stream") },
            text = { AddStreamContent(ok, url, result, probing, name)() },
            confirmButton = {
                TextButton({
                    // The trimmed URL is used both for the probe and for the saved station.
                    val u = url.value.trim()
                    if (ok && r != null) {
                        StationStore.add(RadioStation(name.value.trim().ifBlank { u }, u, r.codec, recordable = r.recordable))
                        showAdd.value = false
                    } else {
                        // Setting probing disables the button, through its enabled condition,
                        // until the probe ends, so only one probe runs at a time.
                        probing.value = true
                        scope.launch {
                            result.value = withContext(Dispatchers.IO) { probeStream(u) }
                            // The name field is overwritten with the stream's own ICY name, or
                            // emptied when the stream gives none.
                            name.value = result.value?.icyName.orEmpty()
                            probing.value = false
                        }
                    }
                }, enabled = url.value.isNotBlank() && !probing.value) { Text(if (ok) "Add" else "Check") }
            },
            dismissButton = { TextButton({ showAdd.value = false }) { Text("Cancel") } },
        )
    }

    // Remove deletes by the station's URL and then closes the dialog.
    manageStation.value?.let { st ->
        AlertDialog(
            onDismissRequest = { manageStation.value = null },
            title = { Text(st.name) },
            text = { StationActionsContent(st, renameStation, manageStation, similarSeed, showDiscover)() },
            confirmButton = {
                TextButton({ StationStore.remove(st.url); manageStation.value = null }) { Text("Remove", color = TarvColors.heart) }
            },
            dismissButton = { TextButton({ manageStation.value = null }) { Text("Close") } },
        )
    }

    renameStation.value?.let { st ->
        val nm = remember(st) { mutableStateOf(st.name) }
        AlertDialog(
            onDismissRequest = { renameStation.value = null },
            title = { Text("Rename station") },
            text = { RenameTextFieldContent(nm)() },
            confirmButton = { RenameButtonContent(st, nm, curStation, renameStation)() },
            dismissButton = { CancelButtonContent(renameStation)() },
        )
    }

    manageTrack.value?.let { t ->
        AlertDialog(
            onDismissRequest = { manageTrack.value = null },
            title = { ManageTrackTitleContent(t)() },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dialog closes right after the removal is started. Any consent prompt
                    // comes back through trashLauncher, not this dialog.
                    IconButton({ unheart(ctx, t, consentTarget, trashLauncher, tracksReload); manageTrack.value = null }) {
                        RemoveFromLibraryIcon(CTRL_ICON)()
                    }
                    Text("Remove from library", style = crtText(MaterialTheme.typography.bodyMedium, TarvColors.onBg))
                }
            },
            confirmButton = { ManageTrackCloseButtonContent(manageTrack)() },
        )
    }
}

/*
 * Shows the settings dialog's library sync controls inside the caller's column and runs a manual
 * sync pass. The panel reads SyncSettings.state, SyncService.state and FutroDiscovery.endpoint and
 * recomposes as they change, while edits and switches write straight back to SyncSettings. "Sync
 * now" calls syncNow, which asks SyncAuto.plan for targets and hands the first usable one to
 * SyncService. SyncService's progress then drives the busy label and bar.
 */
package org.bradelio.tarv.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bradelio.tarv.discover.CollectorApi
import org.bradelio.tarv.sync.FutroDiscovery
import org.bradelio.tarv.sync.LanHttpTransport
import org.bradelio.tarv.sync.SyncAuto
import org.bradelio.tarv.sync.SyncEngine
import org.bradelio.tarv.sync.SyncService
import org.bradelio.tarv.sync.SyncSettings

/**
 * The settings dialog's library sync block: the PC host (used when mDNS finds none), a check of
 * it, "Sync now" with the running pass's progress, the last result and the auto-sync switch.
 * [syncing] is the caller's own busy flag; a pass that SyncAuto started shows as busy too.
 * With a linked [collectorToken] the collector's relay setting is read, and "Sync now" falls back
 * to the relay when no PC answers on the LAN.
 */
@Composable
internal fun LibrarySyncPanel(scope: ColumnScope, syncing: Boolean, collectorToken: String) = with(scope) {
    val ctx = LocalContext.current.applicationContext
    remember(ctx) { SyncSettings.init(ctx) }
    val co = rememberCoroutineScope()
    val st by SyncSettings.state.collectAsState()
    val progress by SyncService.state.collectAsState()
    val endpoint by FutroDiscovery.endpoint.collectAsState()
    // Seeded once from the saved manual host, so later changes to SyncSettings do not reset it;
    // each edit writes both this field and SyncSettings.
    val host = remember { mutableStateOf(SyncSettings.state.value.manualHost) }
    val probeMsg = remember { mutableStateOf("") }
    // Set on tap and cleared in the finally at 434, so "Sync now" stays disabled from the tap
    // until syncNow returns or throws, even before SyncService reports any phase.
    val started = remember { mutableStateOf(false) }

    // A new token (or a new link) re-reads whether the collector enables the relay.
    LaunchedEffect(collectorToken) {
        if (collectorToken.isBlank()) return@LaunchedEffect
        // A null answer leaves the stored relay flag and URL as they were; otherwise the returned
        // pair goes through setRelayFlag.
        withContext(Dispatchers.IO) { CollectorApi.syncSettings(collectorToken) }
            ?.let { (on, url) -> SyncSettings.setRelayFlag(on, url) }
    }

    val phase = progress.phase
    // Busy when any source says so: the caller's flag, this panel's started flag, or a SyncService
    // phase of Connecting, Planning or Transferring, whoever began the pass.
    val busy = syncing || started.value || phase is SyncEngine.Phase.Connecting ||
        phase is SyncEngine.Phase.Planning || phase is SyncEngine.Phase.Transferring

    Text("Library sync", style = crtText(MaterialTheme.typography.titleSmall, TarvColors.accent))
    Text(
        endpoint?.let { "PC found on this network: ${it.host}:${it.port}" } ?: "No PC found on this network",
        style = crtText(MaterialTheme.typography.bodySmall, TarvColors.dim),
    )
    Spacer(Modifier.height(6.dp))
    // Each keystroke saves the host and clears the check message, which belonged to the previous
    // text.
    OutlinedTextField(
        value = host.value,
        onValueChange = {
            host.value = it
            probeMsg.value = ""
            SyncSettings.setManualHost(it)
        },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("PC host, e.g. 192.168.1.20", color = TarvColors.dim) },
        singleLine = true,
    )
    Row {
        TextButton(
            // checkLibraryHost probes the host and writes the panel's message.
            onClick = {
                val h = host.value.trim()
                co.launch { checkLibraryHost(h, probeMsg) }
            },
            enabled = host.value.isNotBlank(),
        ) { Text("Check") }
        TextButton(
            onClick = {
                started.value = true
                co.launch {
                    try { syncNow(ctx, collectorToken) } finally { started.value = false }
                }
            },
            enabled = !busy,
        ) { Text("Sync now") }
    }
    if (probeMsg.value.isNotEmpty()) {
        val ok = probeMsg.value.startsWith("\u2713")
        Text(probeMsg.value, style = crtText(MaterialTheme.typography.bodyMedium, if (ok) TarvColors.ok else TarvColors.heart))
    }
    if (busy) {
        // Transferring shows the kind, a one-based file counter and the current key: filesDone 2,
        // filesTotal 5 and currentKey x.flac give kind + " 3/5 · x.flac". Any other busy state
        // reads Connecting, including one raised only by the flags.
        val label = when (phase) {
            is SyncEngine.Phase.Transferring -> phase.kind +
                (if (progress.filesTotal > 0) " ${progress.filesDone + 1}/${progress.filesTotal}" else "") +
                (progress.currentKey?.let { " \u00b7 $it" } ?: "")
            is SyncEngine.Phase.Planning -> "Planning\u2026"
            else -> "Connecting\u2026"
        }
        Text(label, style = crtText(MaterialTheme.typography.bodySmall, TarvColors.dim))
        val total = progress.bytesTotal
        // A filling bar needs Transferring with a known byte total: 3,000,000 of 12,000,000 gives
        // 0.25, clamped to 0..1. Otherwise the bar is indeterminate.
        if (phase is SyncEngine.Phase.Transferring && total > 0) {
            LinearProgressIndicator(
                progress = { (progress.bytesDone.toFloat() / total).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = TarvColors.accent,
            )
        } else {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = TarvColors.accent)
        }
    }
    if (st.lastResult.isNotBlank()) {
        Text("Last sync: ${st.lastResult}", style = crtText(MaterialTheme.typography.bodyMedium, TarvColors.onBg))
    }
    if (collectorToken.isNotBlank()) {
        Text(
            if (st.relayEnabled) "Relay sync: on (set on the collector site)" else "Relay sync: off (enable it on the collector site)",
            style = crtText(MaterialTheme.typography.bodySmall, if (st.relayEnabled) TarvColors.prem else TarvColors.dim),
        )
    }
    SettingSwitch("Auto sync", st.autoSync) { SyncSettings.setAutoSync(it) }
}

/**
 * One manual pass: the first target of [SyncAuto.plan] that answers (the mDNS PC, else the
 * manual host on port 8088, else the relay). With none, the result names why.
 */
private suspend fun syncNow(ctx: Context, collectorToken: String) {
    val st = SyncSettings.state.value
    // lanDue, relayDue and unmetered are passed as true whatever the current schedule or network;
    // linked follows whether a token is set.
    val targets = SyncAuto.plan(
        FutroDiscovery.endpoint.value, st.manualHost, lanDue = true, relayEnabled = st.relayEnabled,
        relayUrl = st.relayUrl, linked = collectorToken.isNotBlank(), relayDue = true, unmetered = true,
    )
    // Targets are tried in plan order. A LAN target is probed on the IO dispatcher and skipped if
    // it does not answer, while a relay target is used without a probe. The first target used ends
    // the function, so later ones are never reached.
    for (t in targets) when (t) {
        is SyncAuto.Target.Lan ->
            if (withContext(Dispatchers.IO) { LanHttpTransport.probe(t.host, t.port) }) {
                SyncService.syncLan(ctx, t.host, t.port); return
            }
        is SyncAuto.Target.Relay -> { SyncService.syncRelay(ctx, t.url); return }
    }
    val lan = targets.firstOrNull() as? SyncAuto.Target.Lan
    SyncSettings.recordResult(ctx, if (lan != null) "\u2717 no player at ${lan.host}" else "\u2717 no PC found and no host set")
}

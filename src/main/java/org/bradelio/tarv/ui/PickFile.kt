package org.bradelio.tarv.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bradelio.tarv.discover.ImportedStation
import org.bradelio.tarv.discover.Suggestion
import org.bradelio.tarv.discover.artistsFromPlaylistText
import org.bradelio.tarv.discover.parseStationsFile

internal suspend fun pickFile(
    ctx: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    suggestions: MutableState<List<Suggestion>?>,
    imported: MutableState<List<ImportedStation>>,
    via: MutableState<String>,
    scope: CoroutineScope,
) {
    // The read runs on the IO dispatcher. Any exception, or a null stream, leaves text null; the
    // stream is closed either way.
    val text = withContext(Dispatchers.IO) {
        runCatching {
            ctx.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        }.getOrNull()
    }
    // busy is cleared on every early return so the UI never stays stuck loading.
    if (text == null) {
        busy.value = false
        err.value = "Couldn't read the file"
        return
    }
    // A file that parses as a station list is imported directly,
    // without a collector lookup.
    val roundTripped = parseStationsFile(text)
    // An empty parsed list is still a station file. It clears the import and reports an error
    // instead of falling back to playlist parsing.
    if (roundTripped != null) {
        busy.value = false
        suggestions.value = null
        imported.value = roundTripped
        via.value = "From file: ${roundTripped.size} stations"
        if (roundTripped.isEmpty()) err.value = "No stations in this file"
        return
    }
    val artists = artistsFromPlaylistText(text)
    if (artists.isEmpty()) {
        busy.value = false
        err.value = "No artists or stations recognized in this file"
        return
    }
    findByArtists(scope, err, busy, imported, via, suggestions, artists, "From playlist")
}

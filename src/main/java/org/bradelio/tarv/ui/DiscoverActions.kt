package org.bradelio.tarv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bradelio.tarv.discover.CollectorAccount
import org.bradelio.tarv.discover.ImportedStation
import org.bradelio.tarv.discover.Suggestion
import org.bradelio.tarv.discover.toRadioStation
import org.bradelio.tarv.model.RadioStation

/** Shows a six-digit code as "12 34 56". */
internal val sixDigitSpacing = VisualTransformation { text ->
    val digits = text.text
    val shown = digits.chunked(2).joinToString(" ")
    TransformedText(AnnotatedString(shown), SixDigitOffsetMapping((digits.length - 1).coerceAtLeast(0) / 2, digits))
}

/** Claim the typed link code; on success the collector token is stored and the form resets. */
internal fun submitLink(
    scope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkCode: MutableState<String>,
    linkError: MutableState<String?>,
) {
    linkBusy.value = true
    linkError.value = null
    scope.launch {
        val token = withContext(Dispatchers.IO) { claimLinkCode(linkCode) }
        linkBusy.value = false
        if (token == null) {
            linkError.value = "Code not accepted — check it and your connection"
            return@launch
        }
        CollectorAccount.store(token)
        linkCode.value = ""
    }
}

/**
 * Add one imported station through [onAdd] and mark its URL as added. With [skipAdded] (the
 * "Add all" path) a station already marked is passed over. Returns whether it was added.
 */
internal fun addImported(
    onAdd: (RadioStation) -> Boolean,
    addedUrls: MutableState<Set<String>>,
    st: ImportedStation,
    skipAdded: Boolean = false,
): Boolean {
    if (skipAdded && st.url in addedUrls.value) return false
    val added = onAdd(st.toRadioStation())
    addedUrls.value = addedUrls.value + st.url
    return added
}

/** Add a suggestion; one without a stream URL is resolved at the collector first. */
internal fun addSuggestion(
    scope: CoroutineScope,
    onAdd: (RadioStation) -> Boolean,
    error: MutableState<String?>,
    addedUrls: MutableState<Set<String>>,
    s: Suggestion,
) {
    scope.launch {
        val rs = s.toRadioStation() ?: withContext(Dispatchers.IO) { resolveRadioStation(s) }
        if (rs == null) {
            error.value = "Couldn't get a stream for ${s.name}"
            return@launch
        }
        onAdd(rs)
        addedUrls.value = addedUrls.value + rs.url
    }
}

/** Ask the collector for stations that play [artists]; the result replaces the dialog's list. */
internal fun findByArtists(
    scope: CoroutineScope,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
    imported: MutableState<List<ImportedStation>>,
    via: MutableState<String>,
    suggestions: MutableState<List<Suggestion>?>,
    artists: List<String>,
    label: String,
) {
    busy.value = true
    scope.launch {
        val found = withContext(Dispatchers.IO) { fetchByArtists(artists) }
        busy.value = false
        if (found == null) {
            err.value = "Couldn't reach the station service"
            return@launch
        }
        imported.value = emptyList()
        suggestions.value = found
        via.value = "$label: ${artists.size} artists"
        if (found.isEmpty()) err.value = "No stations found for these artists"
    }
}

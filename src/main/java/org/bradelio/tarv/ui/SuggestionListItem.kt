/*
 * Renders the suggestion at index as a SuggestionRow whose subtitle joins its non-null details
 * with " · ". The row is flagged as added when its converted station URL is in addedUrls, and
 * clicking it calls addSuggestion.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.bradelio.tarv.discover.Suggestion
import org.bradelio.tarv.discover.toRadioStation
import org.bradelio.tarv.model.RadioStation

@Composable
internal fun LazyItemScope.SuggestionListItem(
    index: Int,
    items: List<Suggestion>,
    coroutineScope: CoroutineScope,
    onAdd: (RadioStation) -> Boolean,
    addedUrls: MutableState<Set<String>>,
    error: MutableState<String?>,
) {
    val s = items[index]
    val rs = s.toRadioStation()
    // If conversion yields null or there is no URL, the key is null and the row never shows as
    // added.
    val key = rs?.url
    // For example, "rock, pop" tags and 3 variants add "rock · 3 streams"; matched artists appear
    // only when reason is null and the list is non-empty.
    SuggestionRow(
        name = s.name,
        sub = listOfNotNull(
            s.country,
            s.tags?.split(',')?.firstOrNull()?.trim(),
            if (s.variants > 1) "${s.variants} streams" else null,
            s.reason ?: s.matchedArtists.takeIf { a -> a.isNotEmpty() }?.joinToString(", ")
                ?.let { a -> "matches: $a" },
        ).joinToString(" · "),
        added = key != null && key in addedUrls.value,
        onClick = { addSuggestion(coroutineScope, onAdd, error, addedUrls, s) },
    )
}

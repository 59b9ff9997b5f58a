/*
 * Draws one imported-station row by index and marks it added once its URL is in addedUrls, which
 * tapping the row does.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.bradelio.tarv.discover.ImportedStation

class StationItemContent(
    private val items: List<ImportedStation>,
    private val onAdd: (ImportedStation) -> Unit,
    private val addedUrls: MutableState<Set<String>>,
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // E.g. genre "Jazz" and codec "mp3" give "Jazz · MP3"; null parts are skipped.
        val sub = listOfNotNull(s.genre, s.codec?.uppercase()).joinToString(" · ")
        // Remembered per onAdd and station, so recompositions reuse one click lambda.
        SuggestionRow(s.name, sub, s.url in addedUrls.value, remember(onAdd, s) {
            {
                onAdd(s)
                addedUrls.value = addedUrls.value + s.url
            }
        })
    }
}

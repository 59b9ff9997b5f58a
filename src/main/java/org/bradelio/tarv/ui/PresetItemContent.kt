/*
 * Renders one row of the preset list and marks it selected when its string equals presetName.
 * Tapping the row loads that preset on the view returned by cast.active(phoneView), stores the
 * name as current, fires crtState, hides the list through showPresets and gives a haptic tick. The
 * selected row gets a leading play icon, and its text uses the accent colour.
 */
package org.bradelio.tarv.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.bradelio.tarv.util.Haptics
import org.bradelio.tarv.viz.VisualizerView

@Composable
internal fun LazyItemScope.PresetItemContent(
    items: List<String>,
    index: Int,
    cast: CastController,
    phoneView: VisualizerView,
    crtState: CrtState,
    ctx: Context,
    presetName: MutableState<String?>,
    showPresets: MutableState<Boolean>,
) {
    // index must lie within items, because items[index] throws otherwise.
    val s = items[index]
    // Plain string equality: a null presetName selects no row, and duplicate names in items would
    // all show as selected.
    val sel = s == presetName.value
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The preset goes to whichever view cast.active returns for phoneView, which need
                // not be phoneView itself.
                cast.active(phoneView).loadPreset(s)
                presetName.value = s
                crtState.fire(6f)
                // Clearing showPresets closes the list right after the pick.
                showPresets.value = false
                Haptics.tick(ctx)
            }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Only the selected row gets the 18dp icon plus an 8dp spacer, so its text starts 26dp
        // further right than the others.
        if (sel) {
            Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(18.dp), tint = TarvColors.accent)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = s,
            style = crtText(MaterialTheme.typography.bodyMedium,
                if (sel) TarvColors.accent else TarvColors.onBg,
            ),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

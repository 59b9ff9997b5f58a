/*
 * Renders the preset picker as a translucent LazyColumn pinned to the bottom-left of a
 * BoxWithConstraints scope, drawn with the CRT shader. Its height is capped by the space below the
 * measured top bar. Tapping an entry applies that preset to the cast target, the phone visualizer,
 * the CRT state and VisualStateHolder, then updates presetName and closes the picker through
 * showPresets.
 */
package org.bradelio.tarv.ui

import android.content.Context
import android.graphics.RuntimeShader
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.bradelio.tarv.viz.VisualizerView

/** Preset picker: a translucent list panel anchored to the bottom of the
 *  screen, sized to the space left below the top bar. */
internal class PresetListContent(
  private val density: Density,
  private val crtState: CrtState,
  private val presetMenuShader: RuntimeShader,
  private val presetOrder: List<String>,
  private val cast: CastController,
  private val phoneView: VisualizerView,
  private val ctx: Context,
  private val topBarPx: MutableIntState,
  private val presetName: MutableState<String>,
  private val showPresets: MutableState<Boolean>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
  @Composable
  override fun invoke(scope: BoxWithConstraintsScope) {
    with(scope) {
      // topBarPx is in pixels; converting it with the density lets it be subtracted from
      // maxHeight, which is in dp.
      val topBarDp = with(density) { topBarPx.intValue.toDp() }
      // How much vertical space the list may occupy before scrolling:
      // available height minus the top bar and a 16 dp margin, clamped.
      val availableH = maxHeight - topBarDp - 16.dp
      // Example: a maxHeight of 600 dp with a 56 dp top bar gives 528 dp, clamped to 340. A
      // maxHeight of 200 dp gives 128 dp, raised to 160, so the panel may be taller than the space
      // actually left.
      val listHeight = availableH.coerceIn(160.dp, 340.dp)

      // CRT effect applied to the list panel as well.
      val panelMod = Modifier
        .align(Alignment.BottomStart)
        .fillMaxWidth()
        .heightIn(max = listHeight)
        .background(TarvColors.bg.copy(alpha = 0.88f))
        .crt(crtState, presetMenuShader)
      // The item lambda is remembered, keyed on its captured inputs, so LazyColumn gets the same
      // content across recompositions. presetName and showPresets are not keys because the lambda
      // only writes them.
      val contentLambda: LazyListScope.() -> Unit = remember(
        presetOrder, cast, phoneView, crtState, ctx,
      ) {
        {
          items(presetOrder) { name ->
            TextButton(
              onClick = {
                cast.sendPreset(name)
                phoneView.loadPreset(name)
                crtState.warp = name in CrtPresets.ON_WARP
                crtState.pulse()
                VisualStateHolder.setPreset(ctx, name)
                presetName.value = name
                showPresets.value = false
              },
              modifier = Modifier.fillMaxWidth(),
            ) {
              Text(name, color = TarvColors.onBg, style = TarvTypography.bodyLarge)
            }
          }
        }
      }
      LazyColumn(
        modifier = panelMod,
        content = contentLambda,
      )
    }
  }
}

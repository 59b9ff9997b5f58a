package org.bradelio.tarv.ui

import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.geometry.Offset
import org.bradelio.tarv.R

/** The app's one typeface, JetBrains Mono in three weights. */
val TarvMono = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(R.font.jetbrains_mono_medium, FontWeight.Medium),
    Font(R.font.jetbrains_mono_bold, FontWeight.Bold),
)

/** Material's type scale set in [TarvMono]. */
val TarvTypography: Typography = Typography().let { t ->
    fun TextStyle.mono() = copy(fontFamily = TarvMono)
    Typography(
        displayLarge = t.displayLarge.mono(), displayMedium = t.displayMedium.mono(), displaySmall = t.displaySmall.mono(),
        headlineLarge = t.headlineLarge.mono(), headlineMedium = t.headlineMedium.mono(), headlineSmall = t.headlineSmall.mono(),
        titleLarge = t.titleLarge.mono(), titleMedium = t.titleMedium.mono(), titleSmall = t.titleSmall.mono(),
        bodyLarge = t.bodyLarge.mono(), bodyMedium = t.bodyMedium.mono(), bodySmall = t.bodySmall.mono(),
        labelLarge = t.labelLarge.mono(), labelMedium = t.labelMedium.mono(), labelSmall = t.labelSmall.mono(),
    )
}

/** A text style in the CRT look: [color] in the mono face with a soft phosphor glow of itself. */
fun crtText(style: TextStyle, color: Color): TextStyle = style.copy(
    color = color,
    fontFamily = TarvMono,
    shadow = Shadow(color.copy(alpha = 0.55f), Offset.Zero, blurRadius = 6f),
)

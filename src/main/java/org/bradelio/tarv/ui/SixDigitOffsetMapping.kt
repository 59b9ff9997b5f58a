package org.bradelio.tarv.ui

import androidx.compose.ui.text.input.OffsetMapping

// cursor positions for [sixDigitSpacing]: one space after every two digits
internal class SixDigitOffsetMapping(
    private val spaces: Int,
    private val digits: String,
) : OffsetMapping {
    /**
     * Two digits precede each space. For example, offset 4 maps to 4 + min(2, spaces) = 6.
     */
    override fun originalToTransformed(
        offset: Int,
    ): Int = offset +
        minOf(offset / 2, spaces)

    /**
     * Every third shown character is a space. For example, 7 maps to 5.
     */
    override fun transformedToOriginal(
        offset: Int,
    ): Int = (offset - offset / 3)
        .coerceIn(0, digits.length)
}

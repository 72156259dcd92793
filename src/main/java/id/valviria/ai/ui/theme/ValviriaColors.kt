/*
 * Holds the fixed colour and brush values shared by the theme and its background painter.
 */
package id.valviria.ai.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Shared colour and brush tokens of the Valviria design. */
object ValviriaColors {
    val Background = Color(0xFF070A12)

    val Blue = Color(0xFF4C8DFF)
    val Violet = Color(0xFF8A5CFF)
    val Cyan = Color(0xFF6FE8FF)
    val Amber = Color(0xFFE0A84A)
    val Rose = Color(0xFFFF6B8A)
    val Periwinkle = Color(0xFFB9C6FF)

    val TextMuted = Color(0xFF9FB0D0)
    val TextDim = Color(0xFF7F8DB0)

    /**
     * The top byte is alpha, so this is white at about 5% opacity, and GlassBorder is about 12%.
     */
    val Glass = Color(0x0DFFFFFF)
    val GlassBorder = Color(0x1FFFFFFF)
    val NavSurface = Color(0xE60F1426)

    /**
     * No start or end is given, so the gradient runs from Blue to Violet diagonally across the
     * drawn bounds.
     */
    val Accent: Brush =
            Brush.linearGradient(
                    colors = listOf(Blue, Violet)
            )
}

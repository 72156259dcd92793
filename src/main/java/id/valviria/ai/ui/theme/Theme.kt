/*
 * Builds a fixed dark Material 3 colour scheme and a theme composable that wraps its content in
 * it. It also adds a modifier that paints a dark base with three translucent radial glows behind
 * its content. Both read from ValviriaColors, so changing Background there changes the scheme's
 * background role and the painted base together.
 */
package id.valviria.ai.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Colour roles not named here keep the defaults that darkColorScheme supplies.
 */
private val ValviriaDarkColors = darkColorScheme(
    primary = ValviriaColors.Blue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF1B2A6B),
    onPrimaryContainer = Color(0xFFE3EBFF),
    background = ValviriaColors.Background,
    onBackground = Color(0xFFEAF0FF),
    surface = Color(0xFF0F1426),
    onSurface = Color(0xFFEAF0FF),
    surfaceVariant = Color(0xFF1A2036),
    onSurfaceVariant = ValviriaColors.TextMuted,
    error = Color(0xFFFF8A80),
    outline = Color(0xFF3A4466)
)

/**
 * Paints the dark base colour and then three soft radial glows on top of it, each reaching
 * half of the larger side of the drawing area.
 */
fun Modifier.auroraBackground(): Modifier =
        this.drawBehind {
            // The opaque base goes down first, so the translucent glows after it blend over a
            // known colour rather than over whatever lies underneath.
            drawRect(color = ValviriaColors.Background)
            // Example: a 1080 by 2400 area gives 2400 × 0.5 = 1200, a radius shared by all three
            // gradients. The teal glow's centre sits on the bottom edge, so only its upper half
            // falls inside the area.
            val radius =
                    Size(size.width, size.height).maxDimension * 0.5f
            // Blue glow, top left
            drawRect(
                    brush =
                            Brush.radialGradient(
                                    colors = listOf(Color(0x662B3FD0), Color.Transparent),
                                    center = Offset(size.width * 0.15f, size.height * 0.08f),
                                    radius = radius
                            )
            )
            // Violet glow, right
            drawRect(
                    brush =
                            Brush.radialGradient(
                                    colors = listOf(Color(0x558A5CFF), Color.Transparent),
                                    center = Offset(size.width * 0.9f, size.height * 0.3f),
                                    radius = radius
                            )
            )
            // Teal glow, bottom
            drawRect(
                    brush =
                            Brush.radialGradient(
                                    colors = listOf(Color(0x331FD8D8), Color.Transparent),
                                    center = Offset(size.width * 0.3f, size.height),
                                    radius = radius
                            )
            )
        }

/**
 * Only the colour scheme is supplied, so typography and shapes stay at MaterialTheme's defaults.
 */
@Composable
fun ValviriaTheme(
        content: @Composable () -> Unit
) {
    // Always uses the dark colour scheme.
    MaterialTheme(
            colorScheme = ValviriaDarkColors,
            content = content
    )
}

/*
 * Draws the app's decorative vector shapes with Compose Canvas: a gradient logo mark, a gold
 * crown, a wave band, and a set of stroked line icons chosen by IconKind. Each composable computes
 * its points as fractions of the canvas width and height, so shapes scale with the size they are
 * given. Each canvas clears its semantics, so accessibility services get nothing from these
 * drawings and callers must describe them where needed.
 */
package id.valviria.ai.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import id.valviria.ai.ui.theme.ValviriaColors
import kotlin.math.cos
import kotlin.math.sin

/**
 * Top-level alias of the theme cyan, read from ValviriaColors.
 */
val IconActive: Color = ValviriaColors.Cyan

@Composable
fun ValviriaLogoMark(markSize: Dp, modifier: Modifier = Modifier) {
    // The canvas is square at markSize, and its semantics are emptied so the mark is not read
    // aloud.
    Canvas(modifier = modifier.size(markSize).clearAndSetSemantics {}) {
        val w = size.width
        val h = size.height
        // One closed polygon: the outer edge climbs from bottom-left to a peak, dips to a valley
        // and rises again, then the inner edge returns with a lower valley, giving the stroke its
        // thickness. At 40px the outer valley is at y=24.8 and the inner at y=36.8.
        val path = Path().apply {
            moveTo(0f, h)
            lineTo(w * 0.20f, h * 0.08f)
            lineTo(w * 0.50f, h * 0.62f)
            lineTo(w * 0.80f, h * 0.08f)
            lineTo(w, h)
            lineTo(w * 0.80f, h)
            lineTo(w * 0.78f, h * 0.42f)
            lineTo(w * 0.50f, h * 0.92f)
            lineTo(w * 0.22f, h * 0.42f)
            lineTo(w * 0.20f, h)
            close()
        }
        // The gradient runs diagonally from top-left to bottom-right with three evenly spaced
        // stops.
        drawPath(
            path = path,
            brush = Brush.linearGradient(
                colors = listOf(Color(0xFF22D3EE), Color(0xFF4C6FFF), Color(0xFFC026D3)),
                start = Offset(0f, 0f),
                end = Offset(w, h),
            ),
        )
    }
}

@Composable
fun CrownIcon(iconSize: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(iconSize).clearAndSetSemantics {}) {
        val w = size.width
        val h = size.height
        // Closed crown outline with its base at 0.86 of the height: two outer tips at 0.22, a
        // centre tip at 0.08 and two dips at 0.52 between them.
        val path = Path().apply {
            moveTo(w * 0.08f, h * 0.86f)
            lineTo(w * 0.02f, h * 0.22f)
            lineTo(w * 0.30f, h * 0.52f)
            lineTo(w * 0.50f, h * 0.08f)
            lineTo(w * 0.70f, h * 0.52f)
            lineTo(w * 0.98f, h * 0.22f)
            lineTo(w * 0.92f, h * 0.86f)
            close()
        }
        // With no start or end given, the vertical gradient spans the full height, light at the
        // top and amber at the bottom.
        drawPath(path = path, brush = Brush.verticalGradient(listOf(Color(0xFFFFE08A), Color(0xFFF59E0B))))
    }
}

@Composable
fun WaveDecor(modifier: Modifier = Modifier, flip: Boolean = false) {
    // Fills the width and asks for a fixed 170dp height.
    Canvas(modifier = modifier.fillMaxWidth().height(170.dp).clearAndSetSemantics {}) {
        val w = size.width
        val h = size.height
        // flip moves only the start height of the curve; the control points and end stay put, so
        // the wave is not mirrored. At h=170 it starts at 93.5 with flip and 76.5 without.
        val startY = if (flip) h * 0.55f else h * 0.45f
        val main = Path().apply {
            moveTo(0f, startY)
            cubicTo(w * 0.25f, h * 0.05f, w * 0.55f, h * 0.95f, w, h * 0.25f)
        }
        // Repeats the same cubic as main and then closes along the bottom edge, so the shaded area
        // meets the stroked line exactly; both curves must be edited together.
        val fill = Path().apply {
            moveTo(0f, startY)
            cubicTo(w * 0.25f, h * 0.05f, w * 0.55f, h * 0.95f, w, h * 0.25f)
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        // The fill is drawn first so the line sits on top; both gradients start fully transparent
        // at the left edge.
        drawPath(fill, Brush.horizontalGradient(listOf(Color(0x001D4ED8), Color(0x553B5BFF), Color(0x778A5CFF))))
        drawPath(main, Brush.horizontalGradient(listOf(Color(0x004C6FFF), Color(0xCC5B7BFF), Color(0xFFB06CFF))), style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
    }
}

@Composable
fun LineIcon(kind: IconKind, color: Color, iconSize: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(iconSize).clearAndSetSemantics {}) {
        val w = size.width
        val h = size.height
        // Stroke width is 9% of the width, e.g. 2.16px on a 24px icon, with round caps and joins
        // so open path ends look finished.
        val stroke = Stroke(width = w * 0.09f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (kind) {
            IconKind.Home -> {
                val path = Path().apply {
                    moveTo(w * 0.10f, h * 0.48f)
                    lineTo(w * 0.50f, h * 0.12f)
                    lineTo(w * 0.90f, h * 0.48f)
                    // moveTo starts a second open subpath, so the walls are not joined to the roof
                    // line.
                    moveTo(w * 0.20f, h * 0.42f)
                    lineTo(w * 0.20f, h * 0.88f)
                    lineTo(w * 0.80f, h * 0.88f)
                    lineTo(w * 0.80f, h * 0.42f)
                }
                drawPath(path, color, style = stroke)
            }
            IconKind.Chat -> {
                // The bubble spans y 0.14 to 0.72; the tail below starts and ends on that bottom
                // edge.
                drawRoundRect(color, topLeft = Offset(w * 0.08f, h * 0.14f), size = Size(w * 0.84f, h * 0.58f), cornerRadius = CornerRadius(w * 0.20f), style = stroke)
                val tail = Path().apply {
                    moveTo(w * 0.30f, h * 0.72f)
                    lineTo(w * 0.28f, h * 0.90f)
                    lineTo(w * 0.50f, h * 0.72f)
                }
                drawPath(tail, color, style = stroke)
            }
            IconKind.Model -> {
                // A closed hexagon, then a Y from two upper corners meeting at the centre point
                // (0.50, 0.52) and running down to the bottom corner, drawn as a cube.
                val path = Path().apply {
                    moveTo(w * 0.50f, h * 0.08f)
                    lineTo(w * 0.90f, h * 0.30f)
                    lineTo(w * 0.90f, h * 0.70f)
                    lineTo(w * 0.50f, h * 0.92f)
                    lineTo(w * 0.10f, h * 0.70f)
                    lineTo(w * 0.10f, h * 0.30f)
                    close()
                    moveTo(w * 0.10f, h * 0.30f)
                    lineTo(w * 0.50f, h * 0.52f)
                    lineTo(w * 0.90f, h * 0.30f)
                    moveTo(w * 0.50f, h * 0.52f)
                    lineTo(w * 0.50f, h * 0.92f)
                }
                drawPath(path, color, style = stroke)
            }
            IconKind.Plans -> {
                // Four 0.32-sized squares in a 2x2 grid, leaving a 0.12 gap between them.
                listOf(Offset(w * 0.12f, h * 0.12f), Offset(w * 0.56f, h * 0.12f), Offset(w * 0.12f, h * 0.56f), Offset(w * 0.56f, h * 0.56f)).forEach {
                    drawRoundRect(color, topLeft = it, size = Size(w * 0.32f, h * 0.32f), cornerRadius = CornerRadius(w * 0.08f), style = stroke)
                }
            }
            IconKind.History -> {
                drawCircle(color, radius = w * 0.40f, center = center, style = stroke)
                // Hands run from the top toward the centre, then toward the lower right.
                val hands = Path().apply {
                    moveTo(w * 0.50f, h * 0.28f)
                    lineTo(w * 0.50f, h * 0.50f)
                    lineTo(w * 0.66f, h * 0.60f)
                }
                drawPath(hands, color, style = stroke)
            }
            IconKind.Settings -> {
                drawCircle(color, radius = w * 0.20f, center = center, style = stroke)
                // Eight spokes, one every 45 degrees, each from 0.34 to 0.46 of the size out from
                // the centre. For index 2 the angle is 90 degrees, so dx=0 and dy=1 and the spoke
                // points straight down, since screen y grows downward.
                for (index in 0 until 8) {
                    val angle = Math.toRadians(index * 45.0)
                    val dx = cos(angle).toFloat()
                    val dy = sin(angle).toFloat()
                    drawLine(
                        color,
                        start = Offset(center.x + dx * w * 0.34f, center.y + dy * h * 0.34f),
                        end = Offset(center.x + dx * w * 0.46f, center.y + dy * h * 0.46f),
                        strokeWidth = w * 0.09f,
                        cap = StrokeCap.Round,
                    )
                }
                // The outer ring's radius matches where the spokes begin, so they rise from its
                // edge.
                drawCircle(color, radius = w * 0.34f, center = center, style = stroke)
            }
            IconKind.Arrow -> {
                val path = Path().apply {
                    moveTo(w * 0.15f, h * 0.50f)
                    lineTo(w * 0.85f, h * 0.50f)
                    // The head is a separate open subpath whose tip meets the shaft end at 0.85.
                    moveTo(w * 0.55f, h * 0.20f)
                    lineTo(w * 0.85f, h * 0.50f)
                    lineTo(w * 0.55f, h * 0.80f)
                }
                drawPath(path, color, style = stroke)
            }
        }
    }
}

/*
 * Draws a purely decorative animated orb on a Canvas. One infinite transition drives two linear
 * spins with different periods and a reversing pulse, and each frame redraws a glow, two tilted
 * oval rings, two orbiting dots and a shaded core from those values, with the core drawn last so
 * it covers whatever passes behind the centre. All geometry scales with the smaller canvas side,
 * and semantics are cleared so accessibility services skip it.
 */
package id.valviria.ai.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import id.valviria.ai.ui.theme.ValviriaColors
import kotlin.math.cos
import kotlin.math.sin

/**
 * Orb animasi — dua cincin cyan/ungu yang berputar, pendar yang berdenyut, dan bintik
 * terang yang beredar. [diameter] menentukan ukuran; dekorasi saja, pembaca layar melewatinya.
 */
@Composable
fun AnimatedOrb(diameter: Dp, modifier: Modifier = Modifier) {
    // One transition gives all three animated values a shared clock, so they are read together on
    // every frame.
    val transition = rememberInfiniteTransition(label = "orb")
    // Full turn every 18 s, about 20 degrees per second; it drives the front ring and the cyan
    // dot.
    val spinA by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 18_000, easing = LinearEasing)),
        label = "spinA",
    )
    // The 26 s period differs from spinA's, so the two rings keep drifting relative to each other
    // instead of moving in lockstep.
    val spinB by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 26_000, easing = LinearEasing)),
        label = "spinB",
    )
    // Reverse mode makes pulse run 0 to 1 and back over 5.6 s, so the glow and core swell and
    // shrink without a jump.
    val pulse by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(durationMillis = 2_800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    Canvas(modifier.size(diameter).clearAndSetSemantics {}) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // Using the smaller side keeps everything inside the canvas even if the modifier makes it
        // non-square.
        val unit = size.minDimension
        // The core grows at most 3.5%; with unit 100 it ranges from 34 to about 35.19 px.
        val coreRadius = unit * 0.34f * (1f + 0.035f * pulse)
        // pendar biru di belakang pusat
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0x664C8DFF),
                    Color(0x228A5CFF),
                    Color.Transparent,
                ),
                center = center,
                radius = unit * 0.5f,
            ),
            radius = unit * (0.46f + 0.04f * pulse),
            center = center,
            alpha = 0.75f + 0.25f * pulse,
        )
        // cincin miring yang berputar, gradasi cyan ke ungu
        val ringBrush = Brush.linearGradient(
            colors = listOf(ValviriaColors.Cyan, ValviriaColors.Violet),
        )
        // Each ring nearly spans the canvas, flattened to 34% height so it looks like a tilted
        // circle; unit 100 gives 98 by 33.32 px.
        val ringWidth = unit * 0.98f
        val ringHeight = ringWidth * 0.34f
        withTransform({
            rotate(spinA - 24f, pivot = center)
        }) {
            drawOval(
                brush = ringBrush,
                topLeft = Offset(center.x - ringWidth / 2f, center.y - ringHeight / 2f),
                size = Size(ringWidth, ringHeight),
                alpha = 0.7f,
                style = Stroke(width = 1.5.dp.toPx()),
            )
        }
        withTransform({
            // Subtracting spinB turns this ring the opposite way from the first, starting from a
            // 32 degree tilt.
            rotate(32f - spinB, pivot = center)
        }) {
            drawOval(
                brush = ringBrush,
                topLeft = Offset(center.x - ringWidth / 2f, center.y - ringHeight / 2f),
                size = Size(ringWidth, ringHeight),
                alpha = 0.35f,
                style = Stroke(width = 1f.dp.toPx()),
            )
        }
        // bintik cyan & ungu yang beredar di sepanjang cincin
        fun pointOnRing(rotate: Float, angle: Float): Offset {
            // The dot position is a point on the unrotated ellipse, turned by the same angle the
            // ring's transform uses, so the dot stays on the drawn stroke.
            val rad = Math.toRadians(angle.toDouble())
            val rot = Math.toRadians(rotate.toDouble())
            val ovalPoint = Pair(
                cos(rad) * (ringWidth / 2f),
                sin(rad) * (ringHeight / 2f),
            )
            val rotX = (ovalPoint.first * cos(rot) - ovalPoint.second * sin(rot)).toFloat()
            val rotY = (ovalPoint.first * sin(rot) + ovalPoint.second * cos(rot)).toFloat()
            return Offset(center.x + rotX, center.y + rotY)
        }
        // The angle spinA * 2 sends the cyan dot around its ring twice per ring rotation.
        drawCircle(
            color = ValviriaColors.Cyan,
            radius = 4.dp.toPx(),
            center = pointOnRing(spinA - 24f, spinA * 2f),
        )
        // Starting at 180 degrees and moving at minus three times spinB keeps the violet dot
        // running backward, three laps per turn of its ring.
        drawCircle(
            color = ValviriaColors.Violet,
            radius = 3.dp.toPx(),
            center = pointOnRing(32f - spinB, 180f - spinB * 3f),
        )
        // inti bola dengan gradasi radial
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFFD9ECFF),
                    Color(0xFF5C9BFF),
                    Color(0xFF3A3FD0),
                    Color(0xFF0E1240),
                ),
                center = Offset(center.x - coreRadius * 0.35f, center.y - coreRadius * 0.4f),
                radius = coreRadius * 1.7f,
            ),
            radius = coreRadius,
            center = center,
        )
    }
}

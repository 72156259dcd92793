/*
 * Draws the welcome screen shown before a chat starts. It is a scrolling, centred column with an
 * animated mascot drawing, a greeting card whose text types itself out, a two-column grid of
 * category chips, and a status row. Tapping a chip calls onPickMode when its category has a mode,
 * and otherwise calls onPick with the category's prompt. The greeting is driven by a counter that
 * one coroutine increments over time; typedText and nameRange turn that counter into the visible
 * text and its highlighted span. MascotOrb redraws its canvas every frame from three looping
 * animation values.
 */
package id.valviria.ai.ui.chat

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.valviria.ai.text.DocKind
import id.valviria.ai.text.WELCOME_CATEGORIES
import id.valviria.ai.text.nameRange
import id.valviria.ai.text.typedText
import id.valviria.ai.text.welcomeStatus
import id.valviria.ai.text.welcomeText
import id.valviria.ai.ui.components.GlassCard
import id.valviria.ai.ui.theme.ValviriaColors

import kotlinx.coroutines.delay

/**
 * The pre-chat welcome stage.
 * A typewriter introduction, category icon chips, and the Valviria orb.
 */
@Composable
fun WelcomeStage(
    ready: Boolean,
    statusLabel: String,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    onPickMode: (DocKind) -> Unit = {},
) {
    // The scroll state lets every part stay reachable on screens too short for the whole column.
    val scroll = rememberScrollState()
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MascotOrb(diameter = 190.dp)
        Spacer(Modifier.size(6.dp))
        GreetingBubble()
        Spacer(Modifier.size(22.dp))

        // chunked(2) splits the categories into rows of two, so five categories give rows of 2, 2
        // and 1.
        WELCOME_CATEGORIES.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip has weight 1f, so the two chips in a row share its width equally.
                row.forEach { category ->
                    CategoryChip(
                        label = "${category.icon}  ${category.label}",
                        modifier = Modifier.weight(1f),
                        onClick = {
                            val mode = category.mode
                            if (mode != null) onPickMode(mode) else onPick(category.prompt)
                        },
                    )
                }
                // A row with only one chip gets a weighted spacer, so that chip keeps half the
                // width instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.size(10.dp))
        }

        Spacer(Modifier.size(8.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The dot is green once ready is true and amber before that.
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (ready) Color(0xFF3DDC84) else ValviriaColors.Amber),
            )
            Spacer(Modifier.width(8.dp))
            Text(welcomeStatus(ready, statusLabel), color = ValviriaColors.TextMuted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun GreetingBubble() {
    val fullText = welcomeText()
    // The counter is remembered, so recompositions keep the typing progress rather than starting
    // again at zero.
    val count = remember { mutableIntStateOf(0) }
    // With the key Unit, this effect starts once when the card enters composition; a later change
    // to fullText does not restart it.
    LaunchedEffect(Unit) {
        // Type the welcome out, char by char.
        delay(450)
        // Each pass reveals one more character and then waits, for example 450 + 97×32 + 3×260 ≈
        // 4.3 s for 100 characters that include 3 newlines.
        while (count.intValue < fullText.length) {
            count.intValue += 1
            // count − 1 is the index of the character just revealed, so the longer pause comes
            // after a line break.
            delay(if (fullText[count.intValue - 1] == '\n') 260 else 32)
        }
    }
    // Both helpers get the same count, so the highlighted span lines up with the visible prefix.
    val shown = typedText(fullText, count.intValue)
    val nameRange = nameRange(fullText, count.intValue)
    val body = buildAnnotatedString {
        append(shown)
        nameRange?.let {
            // IntRange is inclusive but addStyle's end is exclusive, hence last + 1, so 8..15
            // styles 8 until 16. The range must lie inside shown, and a null range leaves the text
            // unstyled.
            addStyle(SpanStyle(color = ValviriaColors.Cyan, fontWeight = FontWeight.Bold), it.first, it.last + 1)
        }
    }
    // The minimum height keeps the card from starting tiny and jumping in size while the text
    // grows.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 112.dp),
        Color(0x664C8DFF),
    ) {
        Text(text = body, color = Color.White, fontSize = 18.sp, lineHeight = 27.sp)
    }
}

@Composable
private fun CategoryChip(label: String, modifier: Modifier, onClick: () -> Unit) {
    // A 999.dp radius is clamped to half the chip's height, which gives the chip a pill shape.
    val shape = RoundedCornerShape(999.dp)
    // The clip comes before the background and clickable, so the fill and ripple stay inside the
    // pill; the padding comes after clickable, so the padded area is also tappable.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Color(0x14FFFFFF))
            .border(1.dp, Color(0x33FFFFFF), shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // One line keeps the paired chips the same height; labels that are too long are cut off.
        Text(label, color = Color.White, fontSize = 13.sp, maxLines = 1)
    }
}

/** The Valviria mascot orb. */
@Composable
fun MascotOrb(diameter: Dp, modifier: Modifier = Modifier) {
    // One transition drives three loops: bob reverses every 2.6 s, spin restarts every 16 s, and
    // blink restarts every 4.2 s.
    val t = rememberInfiniteTransition(label = "mascot")
    val bob by t.animateFloat(0f, 1f,
        infiniteRepeatable(tween(2600, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "bob")
    val spin by t.animateFloat(0f, 360f, infiniteRepeatable(tween(16000, easing = LinearEasing)), label = "spin")
    val blink by t.animateFloat(0f, 1f, infiniteRepeatable(tween(4200, easing = LinearEasing)), label = "blink")

    // The empty semantics block hides this decorative drawing from accessibility services.
    Canvas(modifier.size(diameter).clearAndSetSemantics { }) {
        val dim = size.minDimension
        // bob moves the centre by up to ±2.5% of dim, which is ±4.75.dp for a 190.dp orb; every
        // shape below is placed from this centre.
        val center = Offset(size.width / 2f, size.height / 2f + (bob - 0.5f) * dim * 0.05f)
        // The body radius is 32% of the smaller side, and the face, eyes and highlight are all
        // sized from it.
        val bodyRadius = dim * 0.32f

        // ambient bloom
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color(0x884C8DFF), Color(0x228A5CFF), Color.Transparent),
                center = center, radius = dim * 0.5f,
            ),
            radius = dim * 0.5f, center = center,
        )

        // tilted orbit ring
        rotate(-22f + spin * 0.10f, pivot = center) {
            // The tilt runs from −22° to 14° over each spin cycle. The ring is 0.98·dim wide and
            // 30% of that tall, and the topLeft subtracts half of each size to centre it.
            drawOval(
                brush = Brush.linearGradient(listOf(ValviriaColors.Cyan, ValviriaColors.Violet)),
                topLeft = Offset(center.x - dim * 0.49f, center.y - dim * 0.98f * 0.3f * 0.5f),
                size = Size(dim * 0.98f, dim * 0.98f * 0.3f),
                style = Stroke(width = 2.5.dp.toPx()), alpha = 0.85f,
            )
        }

        // central body sphere
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFFE6F2FF), Color(0xFF6FA8FF), Color(0xFF3A45D8), Color(0xFF111450),
                ),
                center = Offset(center.x - bodyRadius * 0.35f, center.y - bodyRadius * 0.4f),
                radius = bodyRadius * 1.8f,
            ),
            radius = bodyRadius, center = center,
        )
        // dark face plate with a cyan rim
        drawOval(
            color = Color(0xFF040A24),
            topLeft = Offset(center.x - bodyRadius * 1.42f / 2f, center.y - bodyRadius * 1.12f / 2f),
            size = Size(bodyRadius * 1.42f, bodyRadius * 1.12f),
        )
        // The rim reuses the plate's rectangle, so its stroke traces the plate's edge.
        drawOval(
            color = ValviriaColors.Cyan,
            topLeft = Offset(center.x - bodyRadius * 1.42f / 2f, center.y - bodyRadius * 1.12f / 2f),
            size = Size(bodyRadius * 1.42f, bodyRadius * 1.12f),
            alpha = 0.35f,
            style = Stroke(1.5.dp.toPx()),
        )

        // arc eyes, blinking
        val blinkScale = if (blink > 0.93f) {
            // The eyes blink only in the last 7% of each cycle. A half sine squashes them to 0.1
            // of their height and back; at blink = 0.965 the sine is 1, so the scale is 0.1. A
            // blink lasts about 0.29 s.
            1f - kotlin.math.sin((blink - 0.93f) / 0.07f * Math.PI.toFloat()) * 0.9f
        } else 1f
        // The eyes sit ±0.36·bodyRadius from the centre. Each arc runs from 200° to 340°, the
        // upper part of its oval, and the oval shrinks around a fixed middle as blinkScale falls.
        val eyeSize = bodyRadius * 0.36f
        listOf(-bodyRadius * 0.36f, bodyRadius * 0.36f).forEach { dx ->
            drawArc(
                color = ValviriaColors.Cyan,
                startAngle = 200f, sweepAngle = 140f, useCenter = false,
                topLeft = Offset(center.x + dx - eyeSize / 2f, center.y - bodyRadius * 0.02f - bodyRadius * 0.34f * blinkScale / 2f),
                size = Size(eyeSize, bodyRadius * 0.34f * blinkScale),
                style = Stroke(3.5.dp.toPx(), cap = StrokeCap.Round),
            )
        }

        // tiny specular
        drawCircle(
            color = Color.White.copy(alpha = 0.4f),
            radius = bodyRadius * 0.09f,
            center = Offset(center.x - bodyRadius * 0.62f, center.y - bodyRadius * 0.68f),
        )
    }
}

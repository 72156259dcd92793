package id.valviria.ai.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.valviria.ai.text.BlockKind
import id.valviria.ai.text.ReplyBlock
import id.valviria.ai.text.buildReplyBlocksV2
import id.valviria.ai.ui.theme.ValviriaColors

/**
 * Body text in paragraphs and list items uses this colour. Headings and leads use white or cyan.
 */
private val BodyColor = Color(0xFFEAF0FF)

/**
 * Renders a model reply as styled text, one block at a time: a compact **Cover** banner,
 * a centered **Title** with a rule under it, **section** headings with an accent underline,
 * **sub**-headings, bullet and numbered lines with a cyan marker, an 8dp **Spacer**, and plain
 * paragraphs. Blocks come from [buildReplyBlocksV2] and are remembered per text.
 */
@Composable
fun ReplyView(text: String, modifier: Modifier = Modifier) {
    // Parsing runs again only when the text changes; recompositions with the same text reuse the
    // remembered block list.
    val blocks = remember(text) { buildReplyBlocksV2(text) }
    Column(modifier = modifier) {
        blocks.forEach { block -> BlockRow(block) }
    }
}

@Composable
private fun BlockRow(block: ReplyBlock) {
    when (block.kind) {
        BlockKind.Cover -> {
            // Cover banner — compact: small bold tracked centered text, not a giant header slab.
            Text(
                text = block.text,
                color = ValviriaColors.Cyan,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            )
        }
        BlockKind.Title -> {
            // Document title — centered, prominent white (not cyan), with a hairline rule under it.
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = block.text,
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp),
                )
                Box(
                    Modifier.fillMaxWidth().height(1.dp).background(ValviriaColors.GlassBorder),
                )
            }
        }
        // Only the height matters for a Spacer block. Its text is never shown.
        BlockKind.Spacer -> Spacer(Modifier.height(8.dp))
        BlockKind.Heading -> {
            // Section heading — bold cyan title + a short accent underline rule (clear section break).
            Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 2.dp)) {
                Text(
                    text = block.text,
                    color = ValviriaColors.Cyan,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 22.sp,
                )
                // The modifier order matters. Padding comes first, so the 3dp gap above stays
                // uncoloured and only the 28×2dp bar is filled by the background.
                Box(
                    Modifier
                        .padding(top = 3.dp)
                        .width(28.dp)
                        .height(2.dp)
                        .background(ValviriaColors.Accent),
                )
            }
        }
        BlockKind.Sub -> {
            // Sub-heading — white semi-bold, smaller than a section heading.
            Text(
                text = block.text,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Top alignment keeps the marker beside the first line when the item text wraps.
        BlockKind.Bullet, BlockKind.Numbered -> Row(
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = block.marker,
                color = ValviriaColors.Cyan,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
                modifier = Modifier.width(if (block.kind == BlockKind.Bullet) 16.dp else 24.dp),
            )
            Text(
                text = leadAndText(block),
                color = BodyColor,
                fontSize = 14.sp,
                lineHeight = 21.sp,
                modifier = Modifier.weight(1f),
            )
        }
        // Paragraphs add no padding of their own, so any gap between them comes from Spacer
        // blocks.
        BlockKind.Para -> Text(
            text = block.text,
            color = BodyColor,
            fontSize = 14.sp,
            lineHeight = 21.sp,
            modifier = Modifier,
        )
    }
}

/** Builds "**lead** text" — bold white lead label (when present) followed by the rest. */
private fun leadAndText(b: ReplyBlock): AnnotatedString = buildAnnotatedString {
    // With an empty lead, no bold run and no separating space are emitted, so the text starts
    // flush.
    if (b.lead.isNotEmpty()) {
        withStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.Bold)) { append(b.lead) }
        append(" ")
    }
    append(b.text)
}

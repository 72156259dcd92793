/*
 * Builds the plan-selection screen as Compose UI: a scrolling column with a logo header, three
 * plan cards and action buttons. Prices come from a map keyed "monthly" and "yearly", and the same
 * two keys are passed back through onChoosePlan, whether the user taps a card or a pill button. A
 * warning box showing info appears only when the price map is empty. Null callbacks hide the
 * matching buttons and leave the paid cards without click handling or chevrons. The icons are
 * drawn on Canvas with coordinates given as fractions of the canvas size, so they scale with it.
 */
package id.valviria.ai.ui.plans

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.net.formatRupiah
import id.valviria.ai.ui.components.ValviriaLogoMark
import id.valviria.ai.ui.theme.ValviriaColors

/**
 * Renders the whole screen from its arguments and keeps no state of its own. A missing price key
 * is not an error: that card's header falls back to placeholder text.
 */
@Composable
fun PlansScreenV2(
    modifier: Modifier = Modifier,
    prices: Map<String, Long>,
    info: String,
    onOpenAccount: (() -> Unit)?,
    onChoosePlan: ((String) -> Unit)?,
) {
    // statusBarsPadding comes before verticalScroll, so the inset stays outside the scrolled area.
    // The padding comes after it, so it belongs to the scrolled content and moves with the cards.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ValviriaLogoMark(34.dp)
            Text("VALVIRIA AI", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Paket", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                "Pilih paket terbaik untuk pengalaman AI yang lebih maksimal",
                color = Color(0xFFDCE6FF),
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )
            // A short accent bar whose gradient fades from the opaque colour to the same colour at
            // zero alpha.
            Box(
                Modifier
                    .padding(top = 2.dp)
                    .width(120.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Brush.horizontalGradient(listOf(Color(0xFFFFC145), Color(0x00FFC145)))),
            )
        }

        // The free card gets no onClick, so it never shows a chevron or acts as a button. Its
        // price is a fixed 0L rather than a map lookup.
        NeonCard(icon = { GiftIcon() }) {
            PlanHeader("Free", 0L)
            Text(
                "Fitur A. Model Gemma 4 E2B default",
                color = Color(0xFFDCE6FF),
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            OfflineNote("Toleransi offline: 1 hari setelah lisensi valid terakhir")
        }
        // The inner braces build a new lambda that passes the plan key. When onChoosePlan is null,
        // let yields null and the card stays plain.
        NeonCard(icon = { DiamondIcon() }, onClick = onChoosePlan?.let { { it("monthly") } }) {
            PlanHeader("Bulanan", prices["monthly"])
            Text(
                "Fitur A. Model Gemma 4 E2B",
                color = Color(0xFFDCE6FF),
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            OfflineNote("Toleransi offline setelah berakhir: 3 hari")
        }
        NeonCard(icon = { CrownIcon() }, onClick = onChoosePlan?.let { { it("yearly") } }) {
            PlanHeader("Tahunan", prices["yearly"])
            Text(
                "Fitur A + B + C. Model Gemma 4 E2B dan E4B",
                color = Color(0xFFDCE6FF),
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            OfflineNote("Toleransi offline setelah berakhir: 7 hari")
        }

        // Only an empty map shows the warning. If just one key is missing, no warning appears and
        // only that card shows the fallback price text.
        if (prices.isEmpty()) {
            val warnShape = RoundedCornerShape(22.dp)
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(warnShape)
                        .background(Color(0x33E0A84A))
                        .border(1.dp, Color(0x99E0A84A), warnShape)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Text(info, color = ValviriaColors.Amber, fontSize = 13.sp, lineHeight = 19.sp)
            }
        }

        // Both pay buttons appear or hide together. They send the same keys as the cards, so
        // either path reaches the callback with the same argument.
        onChoosePlan?.let {
            PillButton("Pilih Bulanan dan bayar") { it("monthly") }
            PillButton("Pilih Tahunan dan bayar") { it("yearly") }
        }
        // The account callback is passed straight through as the button action, with no wrapping.
        onOpenAccount?.let { PillButton("Akun dan lisensi", it) }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Shows a plan name on the left and its price on the right. Because the name takes weight 1f, it
 * fills the free width and pushes the price to the end.
 */
@Composable
private fun PlanHeader(
    name: String,
    price: Long?,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            name,
            Modifier.weight(1f),
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // Only null triggers the fallback, so 0L for Free is still formatted as a rupiah amount.
        // The fallback uses a smaller 12sp size so the longer text fits beside the name.
        Text(
            price?.let { formatRupiah(it) } ?: "Harga belum ditetapkan",
            color = ValviriaColors.Cyan,
            fontSize = if (price != null) 20.sp else 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Shows a small clock glyph beside one line of offline-tolerance text.
 */
@Composable
private fun OfflineNote(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The empty semantics block hides the decorative drawing from accessibility services,
        // leaving the text to carry the meaning.
        Canvas(Modifier.size(16.dp).clearAndSetSemantics { }) {
            val c = Color(0xFFB9C7EA)
            // The stroke is converted from dp to pixels, so line thickness follows screen density.
            val stroke = 1.5.dp.toPx()
            val cx = size.width / 2f
            val cy = size.height / 2f
            // At 16dp the radius is 0.44 × 16 = 7.04dp. Adding half the 1.5dp stroke gives 7.79dp,
            // which still fits inside the 8dp half-width.
            drawCircle(c, radius = size.width * 0.44f, center = Offset(cx, cy), style = Stroke(stroke))
            // Jarum jam ke arah 12 dan 3.
            drawLine(c, Offset(cx, cy), Offset(cx, size.height * 0.24f), stroke)
            // The hand toward 12 ends 0.26 of the height from centre (0.5 − 0.24), while the hand
            // toward 3 reaches 0.22 of the width (0.72 − 0.5), so the vertical hand is slightly
            // longer.
            drawLine(c, Offset(cx, cy), Offset(size.width * 0.72f, cy), stroke)
        }
        Text(text, color = Color(0xFFB9C7EA), fontSize = 12.sp, lineHeight = 17.sp)
    }
}

/**
 * Lays out an icon slot, a thin divider and a weighted content column. A round chevron is appended
 * only when the card is clickable.
 */
@Composable
private fun NeonCard(
    icon: @Composable () -> Unit,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(26.dp)
    // Clipping comes before background and border, so both follow the 26dp rounded shape, and so
    // does the click ripple added later.
    val base =
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.linearGradient(listOf(Color(0xFF0B1E5C), Color(0xFF2B1A78))))
            .border(
                1.5.dp,
                Brush.linearGradient(listOf(ValviriaColors.Cyan, ValviriaColors.Violet)),
                shape,
            )
    // clickable is added before the padding, so the whole card including its padding is the tap
    // target. Without onClick, no Button role or ripple is attached.
    val cardModifier = if (onClick != null) base.clickable(role = Role.Button, onClick = onClick) else base
    Row(
        modifier = cardModifier.padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The fixed 64dp slot centres icons of different sizes (56dp and 58dp), so the dividers
        // line up across cards.
        Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) { icon() }
        Spacer(Modifier.width(10.dp))
        Box(Modifier.width(1.dp).height(60.dp).background(Color(0x33FFFFFF)))
        Spacer(Modifier.width(14.dp))
        // The content gets whatever width remains after 64 + 10 + 1 + 14 = 89dp of fixed items,
        // plus another 8 + 38 = 46dp when the chevron is shown.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            content()
        }
        if (onClick != null) {
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier.size(38.dp).clip(CircleShape).background(Color(0x4D8A5CFF)),
                contentAlignment = Alignment.Center,
            ) {
                Text("›", color = Color.White, fontSize = 24.sp)
            }
        }
    }
}

@Composable
private fun PillButton(
    text: String,
    onClick: () -> Unit,
) {
    // An int here is a percentage, so 50 gives fully round ends: at 54dp height the corner radius
    // is 27dp.
    val shape = RoundedCornerShape(50)
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(54.dp)
                .clip(shape)
                .background(Brush.horizontalGradient(listOf(Color(0xFF2E7BFF), Color(0xFF7B4DFF))))
                .border(1.dp, Color(0x66FFFFFF), shape)
                .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Draws a gift box in order: body, lid, ribbon, bow. Each later shape paints over the earlier
 * ones.
 */
@Composable
internal fun GiftIcon() {
    Canvas(Modifier.size(56.dp).clearAndSetSemantics { }) {
        val w = size.width
        val h = size.height
        val ribbon = Brush.linearGradient(listOf(Color(0xFF4FD8FF), Color(0xFF8A5CFF)))
        // Badan gift.
        drawRoundRect(
            brush = ribbon,
            topLeft = Offset(w * 0.12f, h * 0.46f),
            size = Size(w * 0.76f, h * 0.44f),
            cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
        )
        // Tutup gift.
        drawRoundRect(
            brush = ribbon,
            topLeft = Offset(w * 0.06f, h * 0.32f),
            size = Size(w * 0.88f, h * 0.18f),
            cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
        )
        val pita = Color(0xFFD9B8FF)
        // The ribbon runs from the lid top at 0.32 for 0.58 of the height, ending at 0.90, which
        // is the body's bottom (0.46 + 0.44). It spans 0.45 to 0.55 of the width, so it is
        // centred.
        drawRect(pita, topLeft = Offset(w * 0.45f, h * 0.32f), size = Size(w * 0.10f, h * 0.58f))
        // Bow.
        drawOval(
            pita,
            topLeft = Offset(w * 0.22f, h * 0.10f),
            size = Size(w * 0.28f, h * 0.22f),
            style = Stroke(3.dp.toPx()),
        )
        // The two bow loops meet at x 0.50 (0.22 to 0.50 and 0.50 to 0.78). Their bottoms sit at
        // 0.32, right on the lid top.
        drawOval(
            pita,
            topLeft = Offset(w * 0.50f, h * 0.10f),
            size = Size(w * 0.28f, h * 0.22f),
            style = Stroke(3.dp.toPx()),
        )
    }
}

/**
 * Fills a five-point diamond outline with a gradient, then draws facet lines over it.
 */
@Composable
internal fun DiamondIcon() {
    Canvas(Modifier.size(58.dp).clearAndSetSemantics { }) {
        val w = size.width
        val h = size.height
        // The outline and the facet lines share these three heights, so the facet ends land
        // exactly on the outline's corners and tip.
        val top = h * 0.12f
        val mid = h * 0.38f
        val bot = h * 0.90f
        val outer =
            Path().apply {
                moveTo(w * 0.08f, mid)
                lineTo(w * 0.28f, top)
                lineTo(w * 0.72f, top)
                lineTo(w * 0.92f, mid)
                lineTo(w * 0.50f, bot)
                close()
            }
        drawPath(outer, Brush.linearGradient(listOf(Color(0xFF7AE8FF), Color(0xFF2E7BFF))))
        val line = Color(0x99FFFFFF)
        val s = 1.5.dp.toPx()
        // The girdle spans the full width at mid. The facets then run from the top corners inward
        // to 0.38 and 0.62, and from there down to the tip at 0.50.
        drawLine(line, Offset(w * 0.08f, mid), Offset(w * 0.92f, mid), s)
        drawLine(line, Offset(w * 0.28f, top), Offset(w * 0.38f, mid), s)
        drawLine(line, Offset(w * 0.72f, top), Offset(w * 0.62f, mid), s)
        drawLine(line, Offset(w * 0.38f, mid), Offset(w * 0.50f, bot), s)
        drawLine(line, Offset(w * 0.62f, mid), Offset(w * 0.50f, bot), s)
    }
}

@Composable
internal fun CrownIcon() {
    Canvas(Modifier.size(58.dp).clearAndSetSemantics { }) {
        val w = size.width
        val h = size.height
        val gold = Brush.linearGradient(listOf(Color(0xFFFFE082), Color(0xFFFFA000)))
        val crown =
            Path().apply {
                // The path starts at the bottom-left, then traces three peaks (0.34, 0.20, 0.34
                // high) with valleys at 0.56 before closing along the base.
                moveTo(w * 0.10f, h * 0.84f)
                lineTo(w * 0.10f, h * 0.34f)
                lineTo(w * 0.30f, h * 0.56f)
                lineTo(w * 0.50f, h * 0.20f)
                lineTo(w * 0.70f, h * 0.56f)
                lineTo(w * 0.90f, h * 0.34f)
                lineTo(w * 0.90f, h * 0.84f)
                close()
            }
        drawPath(crown, gold)
        val gem = Color(0xFFFFE082)
        // Each gem sits 0.04 of the height above its peak tip, with radius 0.06 of the width.
        drawCircle(gem, radius = w * 0.06f, center = Offset(w * 0.10f, h * 0.30f))
        drawCircle(gem, radius = w * 0.06f, center = Offset(w * 0.50f, h * 0.16f))
        drawCircle(gem, radius = w * 0.06f, center = Offset(w * 0.90f, h * 0.30f))
        // The band starts at the path's base line (0.84) and extends 0.08 of the height below it.
        drawRoundRect(
            color = Color(0xFFFFC145),
            topLeft = Offset(w * 0.10f, h * 0.84f),
            size = Size(w * 0.80f, h * 0.08f),
            cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()),
        )
    }
}

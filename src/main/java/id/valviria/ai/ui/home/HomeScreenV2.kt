/*
 * Builds the Compose home screen: a full-size box layers two wave decorations behind a scrolling
 * column that holds the header, orb, greeting, status pill, two action cards and a disclaimer. The
 * one input, status, drives all state-dependent content. HomeScreenV2 splits it two ways (Ready or
 * not), while StatusPill and the chat card subtitle split it three ways (Ready, NotInstalled,
 * anything else). No state is kept here, and every navigation action is passed up through a
 * callback lambda tied to one clickable surface.
 */
package id.valviria.ai.ui.home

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.valviria.ai.ai.EngineStatus
import id.valviria.ai.ui.label
import id.valviria.ai.ui.components.AnimatedOrb
import id.valviria.ai.ui.components.CrownIcon
import id.valviria.ai.ui.components.GlassCard
import id.valviria.ai.ui.components.IconKind
import id.valviria.ai.ui.components.LineIcon
import id.valviria.ai.ui.components.ValviriaLogoMark
import id.valviria.ai.ui.components.StatusDot
import id.valviria.ai.ui.components.WaveDecor
import id.valviria.ai.ui.theme.ValviriaColors

/** Home screen v2 — dark, glassmorphism, animated orb. */
@Composable
fun HomeScreenV2(
    status: EngineStatus,
    onStartChat: () -> Unit,
    onOpenModels: () -> Unit,
    onOpenPlans: () -> Unit,
    onOpenHistory: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenProfile: (() -> Unit)? = null,
) {
    // Only Ready counts as ready. Every other status, not just NotInstalled, gets the "not ready"
    // text here; the chat card names the status.
    val ready = status is EngineStatus.Ready
    // Box draws its children in order, so the waves placed first sit behind the column, and the
    // column scrolls on its own over them.
    Box(modifier.fillMaxSize()) {
        WaveDecor(Modifier.align(Alignment.BottomCenter))
        // The same decoration is reused at the top edge with flip = true.
        WaveDecor(Modifier.align(Alignment.TopCenter), flip = true)
        // statusBarsPadding comes before verticalScroll, so the inset stays fixed above the scroll
        // viewport. The padding after it is inside the scrolled content and moves with it.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // onOpenProfile is passed through unchanged, and a null value hides the profile button
            // in Header.
            Header(onOpenPlans, onOpenProfile)
            Spacer(Modifier.height(14.dp))
            AnimatedOrb(250.dp)
            Spacer(Modifier.height(4.dp))
            Text("Halo, saya Valviria 👋", color = Color.White, fontSize = 28.sp,
                fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            // This text uses only the two-way ready split, unlike the three-way choices in the
            // pill and the chat card.
            Text(
                if (ready) "Siap membantu Anda, kapan saja, tanpa internet"
                else "Berjalan di HP Anda setelah model dipasang",
                color = Color(0xFFDBE3FF), fontSize = 14.sp, textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(20.dp))
            // The whole pill is clickable, and it is this screen's only route to onOpenModels.
            StatusPill(status, onOpenModels)
            Spacer(Modifier.height(14.dp))

            // Both cards take weight(1f), so they share the width left after the 12dp gap equally.
            // Top alignment keeps their tops level when the subtitles wrap to different heights.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top) {
                // Subtitle choice: Ready gives the invitation text, NotInstalled gives a fixed
                // line, and any other status shows status.label(). onStartChat is wired in every
                // case, so the card stays clickable when the engine is not ready.
                ActionCard(
                    "Chat baru",
                    if (ready) "Mulai percakapan dengan AI Valviria"
                    else if (status == EngineStatus.NotInstalled) "Model belum terpasang" else status.label(),
                    IconKind.Chat, Color(0xFF3B82F6), Color(0xAA2F7BE8), onStartChat,
                    modifier = Modifier.weight(1f),
                )
                ActionCard(
                    "Riwayat",
                    "Tersimpan di HP",
                    IconKind.History, Color(0xFF8B3DFF), Color(0xAA8B5CF6), onOpenHistory,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(16.dp))
            Text("Versi pengembangan. Jawaban AI belum tentu benar.",
                color = ValviriaColors.TextDim, fontSize = 12.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * The title column takes weight(1f), so the optional profile circle and the upgrade pill are
 * measured first and sit at the right end of the row.
 */
@Composable
private fun Header(onOpenPlans: () -> Unit, onOpenProfile: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        ValviriaLogoMark(40.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text("VALVIRIA AI", color = Color.White, fontSize = 19.sp,
                fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
            Text("Kecerdasan Buatan Pribadi", color = Color(0xFFD6DEFA), fontSize = 11.sp)
        }
        // The spacer is inside this branch, so no gap is left when the profile button is hidden.
        if (onOpenProfile != null) {
            Box(
                Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF12102E))
                    .border(1.dp, Color(0x66FFFFFF), CircleShape)
                    .clickable(role = Role.Button, onClick = onOpenProfile),
                contentAlignment = Alignment.Center,
            ) {
                // Only the first letter of "Profil", to fit the 38dp circle.
                Text("P", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(8.dp))
        }
        // A 999dp corner radius is larger than half the row height, so the shape draws as a full
        // pill. Clip comes before background and clickable so the fill and the ripple follow it,
        // and padding after clickable makes the padded area part of the touch target.
        Row(
            Modifier.clip(RoundedCornerShape(999.dp)).background(Color(0xFF12102E))
                .border(1.dp, Color(0xB3C7A76A), RoundedCornerShape(999.dp))
                .clickable(role = Role.Button, onClick = onOpenPlans)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CrownIcon(18.dp); Spacer(Modifier.width(6.dp))
            Text("Upgrade", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun StatusPill(status: EngineStatus, onOpenModels: () -> Unit) {
    val ready = status is EngineStatus.Ready
    val notInstalled = status is EngineStatus.NotInstalled
    val shape = RoundedCornerShape(999.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(Color(0xFF07123A))
            .border(1.dp, if (notInstalled) Color(0x88E0A84A) else Color(0xCC2F56C8), shape)
            .clickable(role = Role.Button, onClick = onOpenModels)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot colour uses the two-way split: one colour for Ready, Amber for every other
        // status.
        StatusDot(if (ready) Color(0xFF22C55E) else ValviriaColors.Amber); Spacer(Modifier.width(12.dp))
        // The when takes the first true branch. For example, Ready gives the first text,
        // NotInstalled gives the install prompt, and any other status gives "Model AI: " followed
        // by its label().
        val text = when {
            ready -> "Model AI Lokal  •  Siap Digunakan"
            notInstalled -> "Model AI belum dipasang. Ketuk untuk memasang"
            else -> "Model AI: ${status.label()}"
        }
        // weight(1f) gives the text the width left over, so the arrow stays at the right end and a
        // long label wraps instead of pushing the arrow out.
        Text(text, Modifier.weight(1f), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        LineIcon(IconKind.Arrow, Color.White, 18.dp)
    }
}

/**
 * The parameter named border is passed to GlassCard as its color argument. tint fills both the
 * icon tile and the arrow badge.
 */
@Composable
private fun ActionCard(
    title: String, subtitle: String, icon: IconKind, tint: Color, border: Color,
    onClick: () -> Unit, modifier: Modifier = Modifier,
) {
    // The caller's modifier (the row weight) is applied first. Clip comes before clickable so the
    // ripple follows the 22dp corners.
    GlassCard(
        modifier.clip(RoundedCornerShape(22.dp)).clickable(role = Role.Button, onClick = onClick),
        color = border,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(42.dp).clip(RoundedCornerShape(13.dp)).background(tint),
                contentAlignment = Alignment.Center,
            ) { LineIcon(icon, Color.White, 24.dp) }
            Spacer(Modifier.width(10.dp))
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(8.dp))
        Text(subtitle, color = Color(0xFFC3CFF7), fontSize = 11.sp, lineHeight = 15.sp)
        Spacer(Modifier.height(10.dp))
        // This full-width box with CenterEnd alignment pushes the arrow badge to the card's right
        // edge.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            // The badge reuses the icon tile's tint at 75% alpha.
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(tint.copy(alpha = 0.75f)),
                contentAlignment = Alignment.Center,
            ) { LineIcon(IconKind.Arrow, Color.White, 16.dp) }
        }
    }
}

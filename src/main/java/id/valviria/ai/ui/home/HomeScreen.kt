/*
 * Draws the home screen as one scrolling column from an EngineStatus value and four navigation
 * callbacks, and keeps no state of its own apart from the scroll position. The status is used in
 * two places: ModelStatusCard turns it into a border tint, a dot colour, a title and an optional
 * install button, and the "Chat baru" card turns it into its subtitle. Every tappable element only
 * forwards the tap to one callback (onOpenPlans, onStartChat, onOpenHistory or onOpenModels), so
 * the caller decides where each tap leads.
 */
package id.valviria.ai.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.ai.EngineStatus
import id.valviria.ai.ui.label
import id.valviria.ai.ui.components.AnimatedOrb
import id.valviria.ai.ui.components.GlassCard
import id.valviria.ai.ui.components.GradientButton
import id.valviria.ai.ui.components.StatusDot
import id.valviria.ai.ui.theme.ValviriaColors

/**
 * Layar Home.
 *
 * Berisi: bar atas merek + tombol Upgrade, ORB animasi, salam, kartu STATUS MODEL
 * (ajakan "Pasang model" saat belum ada model), baris tombol Chat baru
 * & Riwayat, serta catatan kaki versi.
 */
@Composable
fun HomeScreen(
    engineStatus: EngineStatus,
    onStartChat: () -> Unit,
    onOpenModels: () -> Unit,
    onOpenPlans: () -> Unit,
    onOpenHistory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // statusBarsPadding comes before verticalScroll, so the status-bar inset stays fixed outside
    // the scrolling area; the 20/12 dp padding comes after it, so that padding belongs to the
    // scrolled content and moves with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // --- Bar atas: merek + tombol Upgrade ---
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the brand text all the width left over in the row, which pushes the
            // Upgrade pill to the right edge.
            Text(
                "VALVIRIA AI", Modifier.weight(1f),
                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
            // clip runs before background so the accent fill takes the pill shape, and clickable
            // runs before padding so the padded area also responds to taps; a 999 dp radius is far
            // larger than half the pill height, so both ends are fully rounded.
            Text(
                "Upgrade",
                Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(ValviriaColors.Accent)
                    .clickable(role = Role.Button, onClick = onOpenPlans)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }

        // The fixed Spacers in this column set all vertical spacing; the Column itself uses no
        // arrangement.
        Spacer(Modifier.height(18.dp))

        // --- ORB animasi ---
        AnimatedOrb(diameter = 210.dp)

        Spacer(Modifier.height(10.dp))
        Text("Halo, saya Valviria", color = Color.White, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(6.dp))
        Text("Berjalan di HP Anda setelah model dipasang",
            color = ValviriaColors.TextMuted,
            style = MaterialTheme.typography.bodyMedium)

        Spacer(Modifier.height(22.dp))

        // --- Kartu STATUS MODEL ---
        ModelStatusCard(status = engineStatus, onOpenModels = onOpenModels)

        Spacer(Modifier.height(12.dp))

        // --- Baris tombol Chat baru & Riwayat ---
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both cards use weight(1f), so they split the row width equally after the 12 dp gap;
            // clip comes before clickable so the tap ripple stays inside the rounded corners.
            GlassCard(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(22.dp))
                    .clickable(role = Role.Button, onClick = onStartChat),
            ) {
                Text("Chat baru", color = Color.White, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // Only Ready gives "Mulai percakapan". NotInstalled shows "Model belum
                // terpasang", any other status its label; the card still calls onStartChat.
                Text(
                    if (engineStatus is EngineStatus.Ready)
                        "Mulai percakapan" else if (engineStatus == EngineStatus.NotInstalled) "Model belum terpasang" else engineStatus.label(),
                    color = ValviriaColors.TextMuted, fontSize = 12.sp,
                )
            }
            // Unlike the chat card, this card shows the same fixed subtitle for every engine
            // status.
            GlassCard(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(22.dp))
                    .clickable(role = Role.Button, onClick = onOpenHistory),
            ) {
                Text("Riwayat", color = Color.White, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text("Lihat percakapan", color = ValviriaColors.TextMuted, fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(16.dp))
        // The footer is the last item in the scroll content, so on short screens it is only
        // visible after scrolling down.
        Text(
            "Versi pengembangan. Jawaban AI belum tentu benar.",
            color = ValviriaColors.TextDim,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Kartu STATUS MODEL — status + tombol aksi sesuai kondisi. */
@Composable
private fun ModelStatusCard(status: EngineStatus, onOpenModels: () -> Unit) {
    // Only NotInstalled gets the tinted border, the hint line and the "Pasang model" button. Other
    // non-Ready statuses show just status.label() with no action.
    val notInstalled = status is EngineStatus.NotInstalled
    // GlassCard receives the amber-like tint as its color argument only while notInstalled is
    // true; every other status uses the normal glass border colour.
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        color = if (notInstalled) Color(0x55E0A84A) else ValviriaColors.GlassBorder,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only Ready gets the cyan dot. NotInstalled and every other status, including
            // transitional ones, get amber.
            StatusDot(
                color = if (status is EngineStatus.Ready) ValviriaColors.Cyan else ValviriaColors.Amber
            )
            // weight(1f) lets the text column fill the space between the dot and the card edge, so
            // long labels wrap instead of pushing the row wider.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // For any status except NotInstalled, the title is "Model AI: " followed by
                // label(). For example, Ready shows "Model AI: " plus whatever label() returns for
                // Ready.
                Text(
                    if (notInstalled) "Model AI belum dipasang"
                    else "Model AI: ${status.label()}",
                    color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
                if (notInstalled) {
                    Spacer(Modifier.height(2.dp))
                    Text("Pasang model lewat menu Model",
                        color = ValviriaColors.TextMuted, fontSize = 12.sp)
                }
            }
        }
        // The button is placed outside the Row, so the weighted text column cannot squeeze it; it
        // only routes to onOpenModels and does not change the status itself.
        if (notInstalled) {
            // Tombol aksi → ke layar Model.
            GradientButton("Pasang model", onClick = onOpenModels)
        }
    }
}

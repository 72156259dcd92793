/*
 * Shows a plan comparison screen. PlansScreen starts with no prices and a default notice, then
 * loads plans from the server URL held in ServerSettings through ValviriaApi, keeps the priced
 * plans keyed by code and rewrites the notice for success, no prices or failure. It passes prices,
 * notice and both callbacks to PlansScreenV2. PlanCard draws one plan inside a GlassCard.
 */
package id.valviria.ai.ui.plans

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.net.ValviriaApi
import id.valviria.ai.net.ServerSettings
import id.valviria.ai.net.formatRupiah
import id.valviria.ai.ui.components.GlassCard
import id.valviria.ai.ui.theme.ValviriaColors

/** Plan comparison with prices fetched from the configured server. */
@Composable
fun PlansScreen(
    modifier: Modifier = Modifier,
    onOpenAccount: (() -> Unit)? = null,
    onChoosePlan: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Keyed by plan code; plans with a null price are left out, so a missing key means that plan
    // has no price set.
    var prices by remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    var info by remember { mutableStateOf("Harga belum ditetapkan atau server belum terhubung. Pembayaran belum tersedia.") }

    // The Unit key runs the fetch once while the screen stays composed; a blank URL keeps the
    // default notice and the empty map.
    LaunchedEffect(Unit) {
        val base = ServerSettings(context).url
        if (base.isBlank()) return@LaunchedEffect
        ValviriaApi(base).plans()
            .onSuccess { list ->
                prices = list.mapNotNull { p -> p.price?.let { p.code to it } }.toMap()
                // Reads the prices just assigned, so an empty map here means the server answered
                // but set no price.
                info = if (prices.isEmpty()) "Harga belum ditetapkan. Pembayaran belum tersedia."
                    else "Pilih paket di bawah untuk membayar lewat QRIS (masih uji coba)."
            }
            .onFailure { info = "Tidak dapat memuat harga dari server (sedang offline?). Pembayaran belum tersedia." }
    }
    PlansScreenV2(modifier, prices, info, onOpenAccount, onChoosePlan)
}

/**
 * Highlighted cards pass a semi-transparent purple colour to GlassCard instead of GlassBorder.
 */
@Composable
private fun PlanCard(name: String, content: String, footnote: String?, highlighted: Boolean, price: Long?) =
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        color = if (highlighted) Color(0x998A5CFF) else ValviriaColors.GlassBorder,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The plan named "Gratis" gets no price text; other plans show formatted rupiah, or a
            // smaller placeholder when the price is null.
            if (name != "Gratis") {
                val rp = price?.let { formatRupiah(it) } ?: "Harga belum ditetapkan"
                Text(rp, color = Color(0xFF9CC2FF), fontSize = if (price != null) 15.sp else 12.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(content, color = Color(0xFFC9D6F0), fontSize = 13.sp)
        // The 4dp spacer is added only together with a footnote.
        if (footnote != null) { Spacer(Modifier.height(4.dp)); Text(footnote, color = ValviriaColors.TextDim, fontSize = 12.sp) }
    }

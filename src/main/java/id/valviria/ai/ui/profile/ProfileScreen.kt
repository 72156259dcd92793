/*
 * Builds the profile screen: a header with the logo, a plan card that summarises the license
 * stored on this device, and a menu of navigation rows. planSummary produces the card text. It
 * reads the stored token, verifies it against the embedded public key, and evaluates it against
 * the current time in seconds. Navigation is left to the caller through four callbacks. Only the
 * About row keeps local state, which shows or hides an inline description that includes the
 * installed version name. MenuRow draws each menu entry with a fixed-size icon slot so the titles
 * line up.
 */
package id.valviria.ai.ui.profile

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.valviria.ai.license.LicenseStore
import id.valviria.ai.license.describeLicense
import id.valviria.ai.license.evaluateLicense
import id.valviria.ai.license.verifyLicense
import id.valviria.ai.ui.components.CrownIcon
import id.valviria.ai.ui.components.GlassCard
import id.valviria.ai.ui.components.IconKind
import id.valviria.ai.ui.components.LineIcon
import id.valviria.ai.ui.components.ValviriaLogoMark
import id.valviria.ai.ui.components.ScreenTitle
import id.valviria.ai.ui.theme.ValviriaColors

/**
 * Base64 public key that is handed to verifyLicense; planSummary skips verification entirely when
 * this constant is blank.
 */
private const val LICENSE_PUBLIC_KEY_B64 =
    "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELIh4WbdIc/KWGsZDyc9IXUTDJt2xnYdiZx4p4ln4aCcgqYooCLA/8KzPb0SQ/mR/ndPXA3mh+EVf+D/dk8+OzQ=="

/** Plan title and description for the license stored on this device. */
private fun planSummary(store: LicenseStore): Pair<String, String> {
    // Each failure path returns the free-plan label with its own reason: no stored token, no
    // usable key, or verifyLicense returning null.
    val token = store.license ?: return "Paket Gratis" to "Belum ada lisensi di perangkat ini."
    if (LICENSE_PUBLIC_KEY_B64.isBlank()) return "Paket Gratis" to "Lisensi belum dapat diperiksa."
    val payload = verifyLicense(token, LICENSE_PUBLIC_KEY_B64)
        ?: return "Paket Gratis" to "Lisensi tidak sah."
    // Integer division yields whole seconds, so 1,700,000,000,999 ms becomes 1,700,000,000 and the
    // remainder is dropped.
    val now = System.currentTimeMillis() / 1000
    // store.touch is called with the same now on every summary, and its result becomes the third
    // input to evaluateLicense.
    val state = evaluateLicense(payload, now, store.touch(now))
    // Plan ids other than the two known ones are shown raw, so a plan of "pro" gives the title
    // "Paket pro".
    val name = when (payload.plan) {
        "monthly" -> "Paket Bulanan"
        "yearly" -> "Paket Tahunan"
        else -> "Paket ${payload.plan}"
    }
    return name to describeLicense(payload.plan, state, payload.exp, now)
}

@Composable
fun ProfileScreen(
    onOpenAccount: () -> Unit,
    onOpenPlans: () -> Unit,
    onOpenModels: () -> Unit,
    onOpenHistory: () -> Unit,
) {
    val context = LocalContext.current
    // Without keys, remember keeps this store and the summary below for as long as the screen
    // stays in composition, so a license change is only reflected after the screen leaves and
    // re-enters composition.
    val store = remember { LicenseStore(context) }
    val plan = remember { planSummary(store) }
    var showAbout by remember { mutableStateOf(false) }
    // Falls back to "-" when the package lookup throws or versionName is null.
    val version = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: "-"
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            ScreenTitle("Profil")
        }
        ValviriaLogoMark(markSize = 88.dp)
        Text("VALVIRIA AI", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)

        // The whole plan card is clickable and calls onOpenPlans, the same callback as the plans
        // menu row.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF1A1630))
                .border(1.dp, Color(0xB3C7A76A), RoundedCornerShape(18.dp))
                .clickable(role = Role.Button, onClick = onOpenPlans)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CrownIcon(iconSize = 34.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the two text lines the width left after the crown and spacer, so a
            // long description wraps instead of pushing the card wider.
            Column(Modifier.weight(1f)) {
                Text(plan.first, color = Color(0xFFFFD15C), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(plan.second, color = Color(0xFFE6E9F5), fontSize = 12.sp, lineHeight = 17.sp)
            }
        }

        GlassCard(Modifier.fillMaxWidth()) {
            MenuRow("Akun dan lisensi", null, onOpenAccount)
            MenuRow("Paket dan pembayaran", IconKind.Plans, onOpenPlans)
            MenuRow("Model AI", IconKind.Model, onOpenModels)
            MenuRow("Riwayat percakapan", IconKind.History, onOpenHistory)
            // Flips the flag on each tap: the first tap shows the about text below this row, and
            // the second tap hides it again.
            MenuRow("Tentang VALVIRIA AI", null, onClick = { showAbout = !showAbout })
            if (showAbout) {
                Text(
                    "Versi $version. Asisten AI yang berjalan di HP Anda. Percakapan dan " +
                        "lampiran diproses di perangkat dan tidak dikirim ke server. Aplikasi " +
                        "masih dalam pengembangan dan pembayaran masih tahap uji.",
                    modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
                    color = ValviriaColors.TextMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                    textAlign = TextAlign.Start,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun MenuRow(title: String, icon: IconKind?, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 26dp box is drawn even when icon is null, which keeps the titles of icon-less
        // rows aligned with the others.
        Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
            icon?.let { LineIcon(it, Color(0xFFDDE6FF), iconSize = 22.dp) }
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) pushes the chevron to the right edge regardless of title length.
        Text(title, Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
        Text("›", color = ValviriaColors.TextMuted, fontSize = 20.sp)
    }
}

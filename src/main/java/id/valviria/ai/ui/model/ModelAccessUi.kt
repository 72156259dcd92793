/*
 * Decides which plan currently unlocks models and draws the card shown for a model that is still
 * locked. activePlanForModels reads the stored compact license, checks it with verifyLicense
 * against the built-in public key, then evaluates the payload at the current time in seconds. A
 * plan is returned only for the Active or Grace states. LockedModelCard is stateless and shows a
 * plans button only when a callback is supplied.
 */
package id.valviria.ai.ui.model

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.license.LicenseState
import id.valviria.ai.license.LicenseStore
import id.valviria.ai.license.evaluateLicense
import id.valviria.ai.license.verifyLicense
import id.valviria.ai.ui.components.GlassCard
import id.valviria.ai.ui.components.GradientButton
import id.valviria.ai.ui.theme.ValviriaColors

/**
 * ID paket yang saat ini memberikan akses, atau null. Diambil dari lisensi yang sudah
 * diverifikasi ([evaluateLicense] + [LicenseState.Active]/[LicenseState.Grace]) dengan
 * kunci publik bawaan.
 */
fun activePlanForModels(context: Context): String? {
    val store = LicenseStore(context)
    // With no stored license it returns null at once, before any verification or time check.
    val compact = store.license ?: return null
    val publicKey =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELIh4WbdIc/KWGsZDyc9IXUTDJt2xnYdiZx4p4ln4aCcgqYooCLA/8KzPb0SQ/mR/ndPXA3mh+EVf+D/dk8+OzQ=="
    // Tanpa kunci bawaan, lisensi tidak bisa dibuktikan.
    if (publicKey.isBlank()) return null
    // If verifyLicense yields null, no plan is granted and evaluation is skipped.
    val payload = verifyLicense(compact, publicKey) ?: return null
    // Epoch milliseconds are truncated to whole seconds, for example 1700000000123 ms becomes
    // 1700000000.
    val nowSec = System.currentTimeMillis() / 1000
    // store.touch gets the same timestamp as evaluateLicense, and its result is the third
    // argument.
    val state = evaluateLicense(payload, nowSec, store.touch(nowSec)).state
    // Any state other than Active or Grace returns null.
    return if (state == LicenseState.Active || state == LicenseState.Grace) payload.plan else null
}

/** Kartu yang mengunci sebuah model dan mengarahkan ke halaman paket. */
@Composable
fun LockedModelCard(title: String, need: String, onOpenPlans: (() -> Unit)?) {
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        color = Color(0x55E0A84A),
    ) {
        Text("$title (terkunci)", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(
            "Model ini terbuka dengan $need. Masuk ke akun dan beli paket, lalu ambil lisensi, " +
                "maka unduhannya terbuka di sini.",
            color = ValviriaColors.TextMuted,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        // With no callback, the button and its 12 dp spacer are omitted, so the card ends after
        // the explanation text.
        if (onOpenPlans != null) {
            Spacer(Modifier.height(12.dp))
            GradientButton("Lihat paket", onClick = onOpenPlans, modifier = Modifier.fillMaxWidth())
        }
    }
}

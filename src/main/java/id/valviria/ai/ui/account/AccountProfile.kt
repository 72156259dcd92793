/*
 * Shows the signed-in user's account screen. It loads the profile from the server, builds the plan
 * card text from the plan and end date, and offers rows for buying a plan, fetching a license,
 * navigating elsewhere and logging out. refreshMe fills the profile state. issueLicense requests a
 * license for this device, saves it to the LicenseStore only when verifyLicense accepts it, and
 * then reloads the profile. For each new token the screen loads the profile and checks for a
 * settled payment, issuing a license automatically if there is one. Both flows report their
 * results through one shared message string.
 */
package id.valviria.ai.ui.account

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
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.license.LicenseStore
import id.valviria.ai.license.verifyLicense
import id.valviria.ai.net.ApiException
import id.valviria.ai.net.PaymentApi
import id.valviria.ai.net.UserApi
import id.valviria.ai.net.UserInfo
import id.valviria.ai.ui.components.GlassCard
import id.valviria.ai.ui.components.IconKind
import id.valviria.ai.ui.components.ScreenTitle
import id.valviria.ai.ui.components.CrownIcon
import id.valviria.ai.ui.components.LineIcon
import id.valviria.ai.ui.theme.ValviriaColors
import kotlinx.coroutines.launch

// Tanggal berakhir: ISO "2026-07-22..." -> "22-07-2026". Selain itu dikembalikan apa adanya.
internal fun formatEndDate(iso: String?): String {
    // Null gives an empty string, so when the server sends no end date the plan card reads "Aktif
    // hingga " with nothing after it.
    if (iso == null) return ""
    // Only the first ten characters are checked, so any time part after the date is dropped.
    // Shorter input such as "2025" falls through and is returned unchanged.
    if (iso.length >= 10) {
        val parts = iso.substring(0, 10).split("-")
        // Each of the three parts must be non-empty and all digits. For example,
        // "2025-01-05T10:00Z" gives the parts 2025, 01 and 05 and becomes "05-01-2025".
        // "2025/01/05xx" splits into a single part and is returned as is.
        if (parts.size == 3 && parts.all { it.isNotEmpty() && it.all(Char::isDigit) }) {
            return "${parts[2]}-${parts[1]}-${parts[0]}"
        }
    }
    return iso
}

// Profil akun: avatar+email, kartu paket (Crown), grup menu baris dengan chevron kanan,
// tetap-masuk, "Tentang VALVIRIA AI" terlipat, dan tombol keluar merah.

@Composable
fun AccountProfile(
    baseUrl: String,
    token: String,
    store: LicenseStore,
    startPlan: String?,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    onOpenModels: (() -> Unit)?,
    onOpenHistory: (() -> Unit)?,
    keepSignedIn: Boolean = true,
    onKeepChange: (Boolean) -> Unit = {},
    onSessionExpired: () -> Unit = {},
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // pending profile or license request cannot update this state afterwards.
    val scope = rememberCoroutineScope()
    // The client is rebuilt only when baseUrl changes, not on every recomposition.
    val api = remember(baseUrl) { UserApi(baseUrl) }

    // Stays null until the first successful profile load. The email, the avatar letter and the
    // plan card all read from it.
    var me by remember { mutableStateOf<UserInfo?>(null) }
    // Holds the shared status text. Profile errors, license results and payment sync results all
    // write here, and the last writer wins.
    var message by remember { mutableStateOf("") }
    // True while issueLicense runs. Only the manual license row reads it, to block repeated taps.
    var busy by remember { mutableStateOf(false) }
    // Panel pembayaran langsung terbuka kalau layar dibuka dengan paket pilihan.
    var paymentExpanded by remember { mutableStateOf(startPlan != null) }
    var aboutExpanded by remember { mutableStateOf(false) }

    // Starts the request without waiting for it. The request writes me or message when it
    // finishes, so no caller can wait for the reload.
    fun refreshMe() {
        scope.launch {
            api.me(token).onSuccess { me = it }.onFailure { e ->
                // 401 = sesi tidak berlaku lagi -> paksa login ulang.
                if ((e as? ApiException)?.status == 401) onSessionExpired() else message = e.message ?: ""
            }
        }
    }

    // Terbitkan/perbarui lisensi lalu simpan. Dipakai panel pembayaran (sesudah QRIS
    // dibayar), tombol "Ambil / perbarui lisensi", dan sinkronisasi pembayaran.
    fun issueLicense(okText: String) {
        // Set before launching, so the license row is disabled at once, before the request has
        // even started.
        busy = true
        scope.launch {
            // The request carries this device's id from the LicenseStore together with the session
            // token.
            api.issueLicense(token, store.deviceId())
                .onSuccess {
                    val key = it
                    val publicKey = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELIh4WbdIc/KWGsZDyc9IXUTDJt2xnYdiZx4p4ln4aCcgqYooCLA/8KzPb0SQ/mR/ndPXA3mh+EVf+D/dk8+OzQ=="
                    // Jaring pengaman: simpan hanya bila lisensi benar-benar lolos verifikasi tanda tangan.
                    if (publicKey.isNotBlank() && verifyLicense(key, publicKey) != null) {
                        store.license = key
                        message = okText
                    } else message = "Lisensi dari server tidak dapat diperiksa dan ditolak."
                }
                .onFailure { e ->
                    message = e.message ?: "Gagal mengambil lisensi."
                }
            // The profile is reloaded whether issuing succeeded or failed, so the plan card picks
            // up any change. Because refreshMe launches its own coroutine, busy is cleared without
            // waiting for that reload.
            refreshMe()
            busy = false
        }
    }

    // Keyed on token, so a new token restarts the profile load.
    LaunchedEffect(token) { refreshMe() }

    // Cek pembayaran yang sudah terbayar — kalau iya, terbitkan lisensinya otomatis.
    LaunchedEffect(token) {
        // getOrNull turns a failed sync into null, which is ignored without any message. Only an
        // explicit true triggers issuing; false and null do nothing.
        val paid = PaymentApi(baseUrl).sync(token).getOrNull()
        if (paid == true) {
            issueLicense("Pembayaran sebelumnya terkonfirmasi. Paket aktif dan lisensi tersimpan.")
        }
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
        // Judul "Profil".
        run {
            Row(
                modifier = Modifier.fillMaxWidth(),
            ) { ScreenTitle("Profil") }
        }
        // Empty until the profile loads. This drives both the "?" avatar and the loading label
        // below it.
        val email = me?.email.orEmpty()
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(CircleShape)
                .background(ValviriaColors.Accent)
                .border(2.dp, Color(0x66FFFFFF), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = email.take(1).uppercase().ifEmpty { "?" },
                color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold,
            )
        }
        Text(text = email.ifEmpty { "Memuat…" }, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

        // Profil gagal dimuat: tampilkan pesan dan tombol muat ulang.
        if (me == null && message.isNotEmpty()) {
            Text(text = message, color = Color(0xFFE0A84A), fontSize = 13.sp)
            // Clearing message first hides this block until the reload either succeeds or fails
            // again.
            TextButton(onClick = { message = ""; refreshMe() }) {
                Text("Muat ulang")
            }
        }

        // Kartu paket.
        val plan = me?.plan
        // Null and empty both count as the free plan. Unknown plan codes are shown raw; for
        // example, "weekly" becomes "Paket weekly".
        val planLabel = when (plan) {
            null, "" -> "Paket Gratis"
            "monthly" -> "Paket Bulanan"
            "yearly" -> "Paket Tahunan"
            else -> "Paket $plan"
        }
        // The end date appears only when the plan is non-empty. A free account gets the fixed
        // no-subscription line instead.
        val planSub = if (!plan.isNullOrEmpty()) "Aktif hingga " + formatEndDate(me?.endsAt) else "Belum ada langganan aktif."
        val cardShape = RoundedCornerShape(18.dp)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(cardShape)
                .background(Color(0xFF1A1630))
                .border(1.dp, Color(0xB3C7A76A), cardShape)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CrownIcon(34.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(planLabel, color = Color(0xFFFFD15C), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(planSub, color = Color(0xFFE6E9F5), fontSize = 12.sp)
            }
        }

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            // Tapping toggles the payment panel, which starts open when startPlan was given.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) { paymentExpanded = !paymentExpanded }
                    .padding(vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
                    LineIcon(IconKind.Plans, Color(0xFFDDE6FF), 22.dp)
                }
                Spacer(Modifier.width(14.dp))
                Text("Beli atau perpanjang paket (QRIS)", Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
                // The trailing mark follows paymentExpanded: an up mark while the panel is open
                // and a chevron while it is closed.
                Text(if (paymentExpanded) "⌃" else "›", color = ValviriaColors.TextMuted, fontSize = 20.sp)
            }
            if (paymentExpanded) {
                // The callback reuses issueLicense, so a completed payment goes through the same
                // signature check and profile reload as a manual request. startPlan is passed on
                // to the panel.
                PaymentPanel(baseUrl, token, {
                    issueLicense("Pembayaran diterima. Lisensi tersimpan.")
                }, startPlan)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !busy, role = Role.Button) {
                        // The old text is cleared so that a previous message is not mistaken for
                        // the result of this request.
                        message = ""
                        issueLicense("Lisensi tersimpan.")
                    }
                    .padding(vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.width(40.dp))
                Text("Ambil / perbarui lisensi", Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
                Text("›", color = ValviriaColors.TextMuted, fontSize = 20.sp)
            }
            // This row calls onBack rather than a callback of its own, so reaching the plan list
            // depends on the caller's back navigation.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button, onClick = onBack)
                    .padding(vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.width(40.dp))
                Text("Daftar paket dan harga", Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
                Text("›", color = ValviriaColors.TextMuted, fontSize = 20.sp)
            }
            // A navigation row appears only when the caller supplies its handler. A null callback
            // hides the whole row.
            if (onOpenModels != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button, onClick = onOpenModels)
                        .padding(vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
                        LineIcon(IconKind.Model, Color(0xFFDDE6FF), 22.dp)
                    }
                    Spacer(Modifier.width(14.dp))
                    Text("Model AI", Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
                    Text("›", color = ValviriaColors.TextMuted, fontSize = 20.sp)
                }
            }
            if (onOpenHistory != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button, onClick = onOpenHistory)
                        .padding(vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
                        LineIcon(IconKind.History, Color(0xFFDDE6FF), 22.dp)
                    }
                    Spacer(Modifier.width(14.dp))
                    Text("Riwayat percakapan", Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
                    Text("›", color = ValviriaColors.TextMuted, fontSize = 20.sp)
                }
            }
            // Penyimpanan sesi.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.width(40.dp))
                Column(Modifier.weight(1f)) {
                    Text("Tetap masuk di perangkat ini", color = Color.White, fontSize = 15.sp)
                    Text("Akun tidak keluar sendiri sampai Anda menekan Keluar.", color = ValviriaColors.TextMuted, fontSize = 11.sp)
                }
                // The switch keeps no state of its own. It shows keepSignedIn and forwards each
                // toggle to onKeepChange, so it moves only when the caller updates that value.
                Switch(checked = keepSignedIn, onCheckedChange = onKeepChange)
            }
            // Tentang VALVIRIA AI (terlipat).
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) { aboutExpanded = !aboutExpanded }
                    .padding(vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.width(40.dp))
                Text("Tentang VALVIRIA AI", Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
                // Unlike the payment row, this mark stays the same whether the text is open or
                // closed.
                Text("›", color = ValviriaColors.TextMuted, fontSize = 20.sp)
            }
            // This is a local toggle held with remember, so it resets to collapsed when the screen
            // re-enters composition.
            if (aboutExpanded) {
                Text(
                    "Asisten AI yang berjalan di HP Anda. Percakapan dan lampiran diproses di perangkat dan tidak dikirim ke server. Masih dalam pengembangan; pembayaran masih tahap uji.",
                    color = ValviriaColors.TextMuted, fontSize = 12.sp, lineHeight = 18.sp,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
            }
            // Logout is left entirely to onLogout. Nothing here clears the LicenseStore or the
            // token.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button, onClick = onLogout)
                    .padding(vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.width(40.dp))
                Text("Keluar", Modifier.weight(1f), color = Color(0xFFFF8A8A), fontSize = 15.sp)
            }
        }

        // Shown below the menu whether or not the profile loaded, so license and payment sync
        // results appear here.
        if (message.isNotEmpty()) Text(text = message, color = Color(0xFFE0A84A), fontSize = 13.sp)

        Spacer(Modifier.height(8.dp))
    }
}

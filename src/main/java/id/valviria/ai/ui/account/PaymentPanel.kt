/*
 * Renders a Compose panel for paying for a plan with QRIS. A plan button, or the autoPlan
 * argument, calls start, which requests a checkout and then its QR image and writes both into
 * remembered state. A second effect, keyed on the order id, polls the order status and calls
 * onPaid when it reads "paid". The layout only reads that shared state (order, qr, status, busy,
 * error), so every step shows up on screen through recomposition.
 */
package id.valviria.ai.ui.account

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.net.Checkout
import id.valviria.ai.net.PaymentApi
import id.valviria.ai.net.formatRupiah
import id.valviria.ai.net.isFinalPayment
import id.valviria.ai.net.paymentStatusText
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bayar paket dari aplikasi: buat order QRIS -> tampilkan kode -> cek status
 * hingga final.
 *
 * @param autoPlan kalau "monthly"/"yearly", langsung mulai pembayaran.
 * @param onPaid dipanggil saat status order paid.
 */
@Composable
fun PaymentPanel(baseUrl: String, token: String, onPaid: () -> Unit, autoPlan: String? = null) {
    val scope = rememberCoroutineScope()
    // The API client is rebuilt only when baseUrl changes, not on every recomposition.
    val api = remember(baseUrl) { PaymentApi(baseUrl) }
    var order by remember { mutableStateOf<Checkout?>(null) }
    var qr by remember { mutableStateOf<Bitmap?>(null) }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    fun start(plan: String) {
        // Resets all state before the request; nulling order also changes the polling effect's
        // key, so any poll loop for an earlier order is cancelled.
        busy = true; error = ""; qr = null; order = null; status = ""
        scope.launch {
            api.checkout(token, plan).onSuccess { c ->
                order = c; status = "pending"
                // A QR failure keeps the order, so the total and status still show without an
                // image; an exception with no message leaves error empty and nothing is displayed.
                api.loadQr(c.qrUrl).onSuccess { qr = it }.onFailure { error = it.message ?: "" }
            }.onFailure { error = it.message ?: "Pembayaran tidak dapat dibuat." }
            // Runs after both requests finish, whether they succeed or fail, so the plan buttons
            // are re-enabled either way.
            busy = false
        }
    }

    // Langsung buat pembayaran kalau autoPlan diberikan.
    LaunchedEffect(autoPlan) { if (autoPlan == "monthly" || autoPlan == "yearly") start(autoPlan) }

    // Polling status tiap 4 detik sampai final, maks ~15 menit.
    LaunchedEffect(order?.orderId) {
        // With no order, such as after a reset, the effect ends at once.
        val o = order ?: return@LaunchedEffect
        repeat(225) {
            // Finality is checked before each wait, so a final status stops the loop without
            // another request; a failed status call just uses up one round.
            if (isFinalPayment(status)) return@LaunchedEffect
            delay(4_000)
            api.status(token, o.orderId).onSuccess { st ->
                status = st.status
                if (st.status == "paid") onPaid()
            }
        }
    }

    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Bayar paket (QRIS)", color = Color(0xFFC9D6F0), fontSize = 13.sp)
        Button(onClick = { start("monthly") }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Bulanan") }
        Button(onClick = { start("yearly") }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Tahunan") }
        order?.let { o ->
            Text("Total ${formatRupiah(o.amount)}", color = Color.White, fontSize = 14.sp)
            qr?.let { bmp ->
                Image(
                    bitmap = bmp.asImageBitmap(), contentDescription = "Kode QRIS",
                    modifier = Modifier.size(240.dp).background(Color.White).padding(8.dp),
                )
            }
            Text(paymentStatusText(status), color = Color(0xFFE0A84A), fontSize = 13.sp)
            // Retry is offered only for final statuses other than "paid"; clearing order hides
            // this block and stops polling, while any error text stays.
            if (isFinalPayment(status) && status != "paid") {
                TextButton(onClick = { order = null; qr = null }) { Text("Coba lagi") }
            }
        }
        // Placed outside the order block so that checkout failures, which leave order null, are
        // still shown.
        if (error.isNotEmpty()) Text(error, color = Color(0xFFE0A84A), fontSize = 13.sp)
    }
}

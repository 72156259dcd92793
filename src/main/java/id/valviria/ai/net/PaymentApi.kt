package id.valviria.ai.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Panggilan pembayaran terautentikasi ke API (checkout, status, sinkron, QR). */
class PaymentApi(private val baseUrl: String) {

    /** Membuat kode QR untuk paket yang dipilih (butuh akun). */
    suspend fun checkout(token: String, planCode: String): Result<Checkout> {
        val r = httpJson(baseUrl, "POST", "/v1/payments/checkout", token, JSONObject().put("planCode", planCode))
        // isFailure guarantees exceptionOrNull is non-null here.
        if (r.isFailure) return Result.failure(r.exceptionOrNull()!!)
        val j = r.getOrThrow()
        return Result.success(
            Checkout(
                orderId = j.getString("orderId"),
                amount = j.getLong("amount"),
                planCode = j.getString("planCode"),
                qrUrl = j.getString("qrUrl"),
            )
        )
    }

    /** Status pesanan beserta kode paketnya. */
    suspend fun status(token: String, orderId: String): Result<PayState> {
        val r = httpJson(baseUrl, "GET", "/v1/payments/${orderId}", token, null)
        if (r.isFailure) return Result.failure(r.exceptionOrNull()!!)
        val j = r.getOrThrow()
        return Result.success(PayState(j.getString("status"), j.getString("planCode")))
    }

    /** Meminta server menyinkronkan pembayaran; mengembalikan `activated` dari respons (bawaan false). */
    suspend fun sync(token: String): Result<Boolean> {
        val r = httpJson(baseUrl, "POST", "/v1/payments/sync", token, JSONObject())
        if (r.isFailure) return Result.failure(r.exceptionOrNull()!!)
        // A missing `activated` field counts as not activated.
        return Result.success(r.getOrThrow().optBoolean("activated", false))
    }

    /** Unduh gambar QR dari qrUrl untuk ditampilkan di layar (harus HTTPS). */
    suspend fun loadQr(url: String): Result<Bitmap> = withContext(Dispatchers.IO) {
        // Every failure inside, including the non-HTTPS rejection and an unreadable image, is
        // replaced by one ApiException with a fixed message, so the original cause is not passed
        // on.
        runCatching {
            // Tolak skema non-HTTPS: qrUrl berasal dari respons server, jangan biarkan skema berbahaya
            // (mis. jar:/file:) sampai ke HttpURLConnection.
            if (!url.startsWith("https://")) throw IllegalArgumentException("Alamat QR tidak aman.")
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                // Limits in milliseconds: 10 s to connect, 15 s between reads.
                connectTimeout = 10_000
                readTimeout = 15_000
            }
            try {
                // decodeStream returns null when the bytes are not an image; the elvis turns that
                // into a failure. The stream closes before disconnect runs.
                conn.inputStream.use { BitmapFactory.decodeStream(it) }
                    ?: error("Gambar QR tidak terbaca.")
            } finally {
                conn.disconnect()
            }
        }.recoverCatching { throw ApiException("Gambar QR tidak dapat dimuat.") }
    }
}

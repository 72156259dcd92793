@file:JvmName("PaymentApiKt")

package id.valviria.ai.net

/** Pesan ringkas berbahasa Indonesia untuk status pesanan; fungsi murni. */
fun paymentStatusText(status: String): String = when (status) {
    "pending" -> "Menunggu pembayaran. Pindai kode QR dengan aplikasi pembayaran Anda."
    "paid" -> "Pembayaran diterima. Paket Anda aktif."
    "expired" -> "Kode QR kedaluwarsa. Buat kode baru."
    "failed" -> "Pembayaran gagal atau ditolak. Buat kode baru."
    else -> "Status tidak dikenal."
}

/** True bila pesanan sudah final (paid/expired/failed). */
fun isFinalPayment(status: String): Boolean =
    status == "paid" || status == "expired" || status == "failed"

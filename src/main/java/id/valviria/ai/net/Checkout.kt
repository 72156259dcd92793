package id.valviria.ai.net

/** Pesanan QRIS dari /v1/payments/checkout: nominal (rupiah) dan alamat gambar QR-nya. */
data class Checkout(val orderId: String, val amount: Long, val planCode: String, val qrUrl: String)

package id.valviria.ai.net

/** 15000 -> "Rp15.000" (titik sebagai pemisah ribuan). */
fun formatRupiah(amount: Long): String {
    val digits = if (amount < 0) (-amount).toString() else amount.toString()
    val grouped = digits.reversed().chunked(3).joinToString(".").reversed()
    return (if (amount < 0) "-Rp" else "Rp") + grouped
}

/**
 * Harga rupiah bulat dari teks: "15000", "15.000" atau "Rp 15.000". Null kalau bukan angka bulat
 * positif (koma, tanda minus, huruf lain, kosong, atau terlalu panjang).
 */
fun parseRupiah(text: String): Long? {
    val t = text.trim().removePrefix("Rp").removePrefix("rp").trim()
    // Titik hanya sebagai pemisah ribuan: tiap kelompok setelah titik tepat 3 angka.
    val groups = t.split(".")
    if (groups.any { it.isEmpty() || !it.all { c -> c in '0'..'9' } }) return null
    if (groups.drop(1).any { it.length != 3 }) return null
    val digits = groups.joinToString("")
    if (digits.length > 12) return null
    return digits.toLong().takeIf { it > 0 }
}

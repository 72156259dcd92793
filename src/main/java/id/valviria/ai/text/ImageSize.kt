package id.valviria.ai.text

import kotlin.math.max
import kotlin.math.roundToInt

/** Batas sisi terpanjang gambar. */
const val MAX_IMAGE_SIDE = 768

/**
 * Hitung ukuran hasil scale mempertahankan aspek rasio: sisi terpanjang ≤ [maxSide].
 * Bila gambar sudah lebih kecil, kembalikan ukuran aslinya (tidak dibesarkan).
 */
fun scaledSize(w: Int, h: Int, maxSide: Int = MAX_IMAGE_SIDE): Pair<Int, Int> {
    // Zero or negative sizes give 1 by 1.
    if (w <= 0 || h <= 0) return 1 to 1
    val longest = max(w, h)
    if (longest <= maxSide) return w to h
    val ratio = maxSide.toFloat() / longest
    // For example, 4000x3000 scales by 0.192 to 768x576. max(1, ...) keeps a very thin side from
    // rounding to 0.
    return max(1, (w * ratio).roundToInt()) to max(1, (h * ratio).roundToInt())
}

/**
 * Pangkat-2 terbesar untuk inSampleSize yang sisi terpanjang hasil decode-nya masih
 * tidak di bawah [maxSide], sebelum scale presisi.
 */
fun sampleSizeFor(w: Int, h: Int, maxSide: Int = MAX_IMAGE_SIDE): Int {
    var s = 1
    // For 4000x3000, halving to 2000 and 1000 still reaches 768, but 500 does not, so the result
    // is 4.
    while (max(w, h) / (s * 2) >= maxSide) s *= 2
    return s
}

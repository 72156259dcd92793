@file:JvmName("ContextGuardEngineKt")

package id.valviria.ai.ai

/**
 * Matches the engine's error texts case-insensitively. A null message never counts as an overflow.
 */
fun isContextOverflow(message: String?): Boolean {
    val lower = message?.lowercase() ?: return false
    return "exceeds available state" in lower ||
        "prefill input length" in lower ||
        "remaining capacity" in lower
}

const val CONTEXT_NOTE =
    "Catatan: percakapan sebelumnya dilepas dari memori agar muat.\n\n"

const val CONTEXT_FULL_MESSAGE =
    "Memori model di HP penuh: pesan atau dokumen ini terlalu panjang. " +
        "Tekan + Baru, lalu kirim bagian yang lebih pendek."

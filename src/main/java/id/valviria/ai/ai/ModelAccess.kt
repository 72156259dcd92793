package id.valviria.ai.ai

/** Id model Gemma 4 E2B. */
const val MODEL_ID_E2B = "gemma4-e2b"

/**
 * Apakah [plan] membuka model [modelId] dari katalog. Null tidak membuka model
 * katalog. E2B dibuka oleh paket bulanan atau tahunan; E4B menuntut tahunan.
 */
fun modelAllowed(plan: String?, modelId: String): Boolean = when (plan) {
    "monthly" -> modelId == MODEL_ID_E2B
    "yearly" -> modelId == MODEL_ID_E2B || modelId == MODEL_E4B.id
    else -> false
}

/** Kalimat singkat paket mana yang diperlukan, untuk pesan kunci di UI. */
fun modelNeeds(modelId: String): String = when (modelId) {
    // Only E4B needs the yearly plan. Every other id, including E2B and unknown ids, gets the
    // monthly-or-yearly wording, even though modelAllowed rejects unknown ids under every plan.
    MODEL_E4B.id -> "paket Tahunan"
    else -> "paket Bulanan atau Tahunan"
}

/**
 * Memutuskan apakah chat harus dihentikan: model berbayar terpasang tanpa plan aktif.
 * Kembalikan alasan untuk dilihat pengguna, atau null untuk lanjut.
 */
fun chatBlockedReason(paidModelInstalled: Boolean, activePlan: String?): String? =
    if (paidModelInstalled && activePlan == null)
        "Paket Anda sudah berakhir atau lisensi belum berlaku, jadi model Gemma 4 " +
            "terkunci. Buka Pengaturan, lalu beli atau perpanjang paket dan ambil " +
            "lisensi. Anda juga bisa memasang model contoh di menu Model."
    else null

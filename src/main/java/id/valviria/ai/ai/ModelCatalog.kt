package id.valviria.ai.ai

/**
 * Model OPSIONAL yang lebih besar daripada Gemma 4 E2B, ditawarkan supaya
 * pengguna bisa memilih. Punya URL/lisensi sendiri.
 */
val MODEL_E4B = ModelOption(
    id = "gemma4-e4b",
    title = "Gemma 4 E4B (lebih besar)",
    fileName = "gemma-4-E4B-it.litertlm",
    url = "https://huggingface.co/litert-community/gemma-4-E4B-it-litert-lm/resolve/main/gemma-4-E4B-it.litertlm",
    downloadMb = 3654,   // ~3,66 GB
    needRamMb = 3283,    // ~3,3 GB CPU (S26 Ultra), menurut halaman model
    note = "Lisensi Apache-2.0 menurut halaman model (periksa lagi sebelum rilis). " +
        "Ukuran 3,66 GB. Memori CPU sekitar 3,3 GB di Android (S26 Ultra) dan sekitar " +
        "9,4 GB di Windows (Intel LunarLake), menurut halaman model.",
)

/** Semua opsi besar yang ditawarkan (di luar default). */
val LARGER_MODELS = listOf(MODEL_E4B)

/**
 * Menilai apakah RAM perangkat [totalRamMb] cukup untuk model [option].
 *
 * Ambang kasar: sedikitnya 2,5× angka memori [option] → "cukup". Sedikitnya
 * 1,5× → "sempit". Di bawahnya → "terlalu kecil".
 */
fun ramFit(totalRamMb: Long, option: ModelOption): RamFit {
    // Multiplying by a Long makes the math Long and integer. For E4B, 3283 * 5 / 2 = 8207 MB,
    // truncated, is the Enough threshold.
    val enough = option.needRamMb * 5L / 2L   // 2,5× -> pass
    // 3283 * 3 / 2 = 4924, so Tight covers 4924..8206 MB and anything below is TooSmall.
    val tight = option.needRamMb * 3L / 2L     // 1,5× -> pas-pasan
    return when {
        totalRamMb >= enough -> RamFit.Enough
        totalRamMb >= tight -> RamFit.Tight
        else -> RamFit.TooSmall
    }
}

/** Pesan saran untuk pengguna (ID), berdasar RAM perangkat. */
fun ramAdvice(totalRamMb: Long, option: ModelOption): String {
    val ramGb = totalRamMb / 1024.0
    // Shows a decimal comma, e.g. 8207 MB becomes "8,0". format uses the default locale, so this
    // replace only changes output that has a dot.
    val ramStr = "%.1f".format(ramGb).replace('.', ',')
    return when (ramFit(totalRamMb, option)) {
        RamFit.Enough -> "RAM perangkat ini sekitar $ramStr GB: patokan kasar menyatakan " +
            "cukup. Kecepatan belum diuji."
        RamFit.Tight -> "RAM perangkat ini sekitar $ramStr GB: pas-pasan. Aplikasi lain " +
            "mungkin tertutup dan HP bisa melambat."
        RamFit.TooSmall -> "RAM perangkat ini sekitar $ramStr GB: kemungkinan besar KURANG " +
            "untuk model ini. Disarankan Gemma 4 E2B."
    }
}

package id.valviria.ai.ai

/** Opsi model besar yang bisa ditawarkan, selain default Gemma 4 E2B. */
data class ModelOption(
    val id: String,
    val title: String,
    val fileName: String,
    val url: String,
    val downloadMb: Int,        // ukuran unduhan
    val needRamMb: Int,         // kebutuhan memori jalan, untuk peringatan
    val note: String,           // catatan singkat: lisensi, kebutuhan
)

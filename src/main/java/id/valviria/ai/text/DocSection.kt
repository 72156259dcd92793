package id.valviria.ai.text

/** Satu bagian dokumen: judul, poin, dan teks tetapnya (opsional). */
data class DocSection(
    val heading: String,
    val points: String,
    val fixedText: String? = null,
)

package id.valviria.ai.text

/** Jenis dokumen panjang yang bisa ditulis bab demi bab. */
enum class DocKind(val label: String) {
    Makalah("Makalah"),
    Proposal("Proposal"),
}

/** Panjang tiap bab yang diminta dari model (perkiraan jumlah kata dan paragraf). */
enum class DocLength(val label: String, val words: Int, val paragraphs: Int) {
    Singkat("Singkat", 150, 2),
    Sedang("Sedang", 300, 4),
    Panjang("Panjang", 500, 6),
}

/** Rencana dokumen dari DocWizardDialog: jenis, judul, deskripsi singkat, panjang tiap bab. */
data class DocPlan(
    val kind: DocKind,
    val title: String,
    val detail: String,
    val length: DocLength,
)

/** Panjang judul minimum (setelah spasi di tepi dibuang). */
const val MIN_DOC_TITLE_CHARS = 15

/** Judul wajib, minimal [MIN_DOC_TITLE_CHARS] karakter. */
fun isValidDocTitle(title: String): Boolean = title.trim().length >= MIN_DOC_TITLE_CHARS

// Teks tetap: bagian yang sengaja dikosongkan untuk diisi pengguna sendiri.
private const val PUSTAKA_FIXED =
    "[Isi dengan sumber yang benar-benar Anda baca. Model tidak mencari sumber, jadi daftar ini sengaja dikosongkan.]\n" +
        "Contoh format:\n" +
        "Nama Belakang, Nama Depan. (Tahun). Judul Buku. Kota: Penerbit.\n" +
        "Nama Belakang, Nama Depan. (Tahun). Judul Artikel. Nama Jurnal, Volume(Nomor), Halaman."

private const val ANGGARAN_FIXED =
    "[Isi angka biaya sesuai rencana Anda.]\n" +
        "1. Bahan dan peralatan: Rp ..........\n" +
        "2. Transportasi: Rp ..........\n" +
        "3. Konsumsi: Rp ..........\n" +
        "4. Dokumentasi dan pelaporan: Rp ..........\n" +
        "5. Lain-lain: Rp ..........\n" +
        "Total biaya: Rp .........."

/**
 * Susunan bab dokumen menurut jenisnya. Bagian dengan [DocSection.fixedText] ditulis apa adanya
 * (tanpa model); bagian lain ditulis model satu per satu mengikuti [DocSection.points].
 */
fun buildSections(kind: DocKind): List<DocSection> = when (kind) {
    DocKind.Makalah -> listOf(
        DocSection("KATA PENGANTAR", "ucapan syukur, tujuan penyusunan makalah, terima kasih kepada pihak yang membantu, harapan agar makalah bermanfaat dan terbuka pada saran"),
        DocSection("BAB I PENDAHULUAN", "1.1 Latar Belakang, 1.2 Rumusan Masalah (dalam bentuk pertanyaan), 1.3 Tujuan Penulisan, 1.4 Manfaat Penulisan"),
        DocSection("BAB II PEMBAHASAN", "pengertian dan konsep utama topik, uraian tiap rumusan masalah, contoh atau data pendukung, dampak atau faktor yang berpengaruh"),
        DocSection("BAB III PENUTUP", "3.1 Kesimpulan (menjawab rumusan masalah), 3.2 Saran"),
        DocSection("DAFTAR PUSTAKA", "sumber rujukan", PUSTAKA_FIXED),
    )
    DocKind.Proposal -> listOf(
        DocSection("BAB I PENDAHULUAN", "1.1 Latar Belakang, 1.2 Rumusan Masalah, 1.3 Tujuan, 1.4 Manfaat"),
        DocSection("BAB II TINJAUAN PUSTAKA", "konsep dan teori yang mendasari topik, kajian atau kegiatan serupa yang pernah ada, kerangka pemikiran"),
        DocSection("BAB III METODE PELAKSANAAN", "sasaran atau peserta, waktu dan tempat, tahapan pelaksanaan langkah demi langkah, cara mengukur keberhasilan"),
        DocSection("BAB IV RENCANA ANGGARAN BIAYA", "rincian biaya", ANGGARAN_FIXED),
        DocSection("BAB V PENUTUP", "ringkasan usulan, hasil yang diharapkan, harapan dukungan"),
        DocSection("DAFTAR PUSTAKA", "sumber rujukan", PUSTAKA_FIXED),
    )
}

/**
 * Prompt untuk satu bagian: jenis dan judul dokumen, deskripsi (bila ada), isi yang harus dibahas,
 * panjang yang diminta, dan ekor bagian sebelumnya agar tulisannya menyambung.
 */
fun buildSectionPrompt(plan: DocPlan, section: DocSection, prevSummary: String): String = buildString {
    val kind = plan.kind.label.lowercase()
    append("Anda sedang menulis sebuah $kind berbahasa Indonesia berjudul \"${plan.title.trim()}\".\n")
    if (plan.detail.isNotBlank()) append("Deskripsi dari penulis: ${plan.detail.trim()}\n")
    append("Tulis HANYA isi bagian \"${section.heading}\" dari $kind ini.\n")
    append("Bahas: ${section.points}.\n")
    append("Panjang: sekitar ${plan.length.words} kata (${plan.length.paragraphs} paragraf).\n")
    val prev = prevSummary.trim()
    if (prev.isNotEmpty()) {
        append("Akhir bagian sebelumnya (lanjutkan dengan runtut, jangan diulang):\n\"\"\"\n$prev\n\"\"\"\n")
    }
    append("Gunakan bahasa Indonesia baku dan teks biasa tanpa markdown (tanpa #, ** atau tabel). ")
    append("Jangan menulis ulang judul bagian \"${section.heading}\", jangan menulis bagian lain, dan jangan mengarang kutipan atau sumber.")
}

/** Teks gelembung pengguna untuk permintaan dokumen. */
fun docRequestMessage(plan: DocPlan): String = buildString {
    append("Tulis ${plan.kind.label.lowercase()}: ${plan.title.trim()}")
    if (plan.detail.isNotBlank()) append("\nDeskripsi: ${plan.detail.trim()}")
    append("\nPanjang tiap bab: ${plan.length.label}")
}

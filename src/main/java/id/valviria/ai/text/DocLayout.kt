package id.valviria.ai.text

/** Satu baris dokumen untuk ekspor: teks dan gayanya. */
data class DocLine(val text: String, val style: LineStyle)

/**
 * Baris-baris dokumen dari teks balasan: tiap baris diklasifikasi dengan [classifyLine];
 * deretan baris kosong menjadi satu [LineStyle.Blank], dan baris kosong di awal/akhir dibuang.
 */
fun buildDocLines(text: String): List<DocLine> {
    val out = ArrayList<DocLine>()
    for (raw in text.replace("\r\n", "\n").lines()) {
        val line = raw.trim()
        if (line.isEmpty()) {
            if (out.isNotEmpty() && out.last().style != LineStyle.Blank) out += DocLine("", LineStyle.Blank)
            continue
        }
        out += DocLine(line, classifyLine(line))
    }
    while (out.isNotEmpty() && out.last().style == LineStyle.Blank) out.removeAt(out.size - 1)
    return out
}

/**
 * Bungkus [text] menjadi baris-baris selebar paling banyak [maxWidth] menurut [measure].
 * Dipecah di spasi; kata yang sendirian pun lebih lebar dari [maxWidth] dipotong per karakter.
 * Baris yang lebarnya tepat [maxWidth] masih muat. Teks kosong menjadi satu baris kosong.
 */
fun wrapText(text: String, maxWidth: Float, measure: (String) -> Float): List<String> {
    val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return listOf("")
    val lines = ArrayList<String>()
    var current = ""
    for (word in words) {
        val candidate = if (current.isEmpty()) word else "$current $word"
        if (measure(candidate) <= maxWidth) { current = candidate; continue }
        if (current.isNotEmpty()) lines += current
        // The word starts a new line; a word wider than the line is cut into pieces that fit
        // (at least one character each, so the loop always advances).
        var rest = word
        while (measure(rest) > maxWidth) {
            var n = 1
            while (n < rest.length && measure(rest.substring(0, n + 1)) <= maxWidth) n++
            lines += rest.substring(0, n)
            rest = rest.substring(n)
        }
        current = rest
    }
    if (current.isNotEmpty()) lines += current
    return lines
}

/**
 * Bagi baris bertinggi [heights] ke halaman setinggi [pageHeight]: tiap halaman berisi rentang
 * indeks (inklusif) yang jumlah tingginya muat. Baris tidak pernah dipecah; baris yang lebih tinggi
 * dari satu halaman mendapat halaman sendiri. Tanpa baris, tanpa halaman.
 */
fun paginate(heights: List<Float>, pageHeight: Float): List<IntRange> {
    val pages = ArrayList<IntRange>()
    var start = 0
    var used = 0f
    for ((i, h) in heights.withIndex()) {
        if (i > start && used + h > pageHeight) {
            pages += start until i
            start = i
            used = 0f
        }
        used += h
    }
    if (heights.isNotEmpty()) pages += start until heights.size
    return pages
}

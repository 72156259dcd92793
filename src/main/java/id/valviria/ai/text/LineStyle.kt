package id.valviria.ai.text

/** Gaya baris: judul utama, sub-judul, isi, baris kosong, baris poin. */
enum class LineStyle { Heading, Sub, Body, Blank, Item }

// "BAB I PENDAHULUAN", "Bab 2 Pembahasan".
private val CHAPTER = Regex("""^(?:BAB|Bab)\s+(?:[IVXLC]+|\d+)\b.*$""")

// "1.1 Latar Belakang", "2.3.1 Data": a decimal section number before a short label (parts of
// one or two digits, so "2.000 orang" is not one).
private val SECTION_NUMBER = Regex("""^\d{1,2}(?:\.\d{1,2})+\.?\s+\S.*$""")

// "- poin", "• poin", "* poin", "1. poin", "2) poin", "a. poin".
private val ITEM = Regex("""^(?:[-•*]|\d{1,3}[.)]|[A-Za-z][.)])\s+\S.*$""")

/** Baris judul dan sub-judul tidak lebih panjang dari ini. */
private const val HEAD_MAX_CHARS = 80

/**
 * Gaya satu baris balasan, tanpa model: kosong; poin ("-", "•", "1.", "a)"); sub-judul bernomor
 * desimal ("1.1 Latar Belakang"); judul bab ("BAB I ...") atau baris pendek berhuruf kapital
 * semua ("KATA PENGANTAR"); selain itu isi. Baris yang sama selalu mendapat gaya yang sama.
 */
fun classifyLine(line: String): LineStyle {
    val t = line.trim()
    if (t.isEmpty()) return LineStyle.Blank
    if (t.length <= HEAD_MAX_CHARS && SECTION_NUMBER.matches(t) && !t.endsWith('.')) return LineStyle.Sub
    if (ITEM.matches(t)) return LineStyle.Item
    if (t.length <= HEAD_MAX_CHARS && CHAPTER.matches(t)) return LineStyle.Heading
    // A capitals-only line with at least three letters, e.g. "DAFTAR PUSTAKA" or "KESIMPULAN:".
    val letters = t.filter { it.isLetter() }
    if (t.length <= HEAD_MAX_CHARS && letters.length >= 3 && letters.none { it.isLowerCase() }) {
        return LineStyle.Heading
    }
    return LineStyle.Body
}

/*
 * Turns an .xlsx stream into plain text. readXlsxText unzips only the workbook, its relationships,
 * the shared strings and the worksheet parts into a map from part name to XML, and enforces size
 * limits as it reads. xlsxToText then parses the shared string table once, maps sheet names to
 * parts through sheetEntries, and renders each sheet's rows from parseSheetRows as pipe-separated
 * lines. All XML is matched with regular expressions over the raw text.
 */
package id.valviria.ai.text

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/** Batas baca xlsx: jumlah baris per lembar, jumlah lembar, dan ukuran bagian zip. */
const val XLSX_MAX_ROWS_PER_SHEET = 200
const val XLSX_MAX_SHEETS = 5
/**
 * Checked after every read chunk, so a part can go past this by at most one buffer before the read
 * fails.
 */
private const val MAX_ENTRY_BYTES = 8 * 1024 * 1024
private const val MAX_TOTAL_BYTES = 24 * 1024 * 1024
// jumlah kolom maksimum lembar xlsx (A..XFD)
private const val MAX_COLUMNS = 16384
/**
 * Lets ".*?" match across newlines, because string and cell bodies can span several lines.
 */
private val DOT = setOf(RegexOption.DOT_MATCHES_ALL)

/**
 * &amp; is replaced last so that "&amp;lt;" becomes the literal "&lt;" and is not unescaped twice
 * into "<".
 */
private fun xmlUnescape(s: String): String = s
    .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
    .replace("&apos;", "'").replace("&amp;", "&")

/** Huruf kolom Excel -> indeks 0: "A"->0, "Z"->25, "AA"->26. */
fun columnIndex(letters: String): Int {
    var col = 0
    for (ch in letters.uppercase()) {
        // Reading stops at the first non-letter, so "B12" uses only "B", and input with no leading
        // letter returns -1.
        if (ch !in 'A'..'Z') break
        // Each letter counts 1..26 in a base-26 system with no zero: "AB" gives 1*26+2=28, which
        // becomes 27 after the final subtraction.
        col = col * 26 + (ch.code - 64)
    }
    return col - 1
}

/**
 * Joins every <t> run in order and unescapes each one, so a rich-text string comes back as one
 * plain string.
 */
private fun joinTextRuns(xml: String): String {
    // buang furigana <rPh>...</rPh> dulu lewat regex eksplisit
    val stripped = Regex("<rPh\\b.*?</rPh>", DOT).replace(xml, "")
    return Regex("<t\\b[^>]*>(.*?)</t>", DOT).findAll(stripped).joinToString("") { xmlUnescape(it.groupValues[1]) }
}

/** Peta indeks sharedStrings.xml (urut -> teks). */
fun parseSharedStrings(xml: String): List<String> =
    Regex("<si\\b[^>]*?(?<!/)>(.*?)</si>", DOT).findAll(xml).map { joinTextRuns(it.groupValues[1]) }.toList()

/** Baris -> list sel (indeks posisi 0 = kolom A). */
fun parseSheetRows(xml: String, shared: List<String>, maxRows: Int = XLSX_MAX_ROWS_PER_SHEET): Pair<List<List<String>>, Boolean> {
    val rows = mutableListOf<List<String>>()
    var truncated = false
    // The (?<!/) lookbehind skips self-closing <row/> elements, which hold no cells.
    for (rm in Regex("<row\\b[^>]*?(?<!/)>(.*?)</row>", DOT).findAll(xml)) {
        val cells = mutableListOf<String>()
        var next = 0
        // Matches both <c .../> and <c ...>...</c>; for the self-closing form the inner group is
        // empty, so the value falls through to "".
        for (cm in Regex("<c\\b([^>]*?)(?:/>|>(.*?)</c>)", DOT).findAll(rm.groupValues[1])) {
            val attrs = cm.groupValues[1]
            val inner = cm.groupValues[2]
            // If a cell has no r attribute, it is placed in the column right after the previous
            // cell.
            val colIdx = Regex("\\br=\"([A-Za-z]+)\\d+\"").find(attrs)
                ?.let { columnIndex(it.groupValues[1]) } ?: next
            // Skips cells with index -1 or past XFD, so the padding loop below never grows the row
            // beyond MAX_COLUMNS.
            if (colIdx !in 0 until MAX_COLUMNS) continue
            next = colIdx + 1
            val t = Regex("\\bt=\"(\\w+)\"").find(attrs)?.groupValues?.get(1)
            val v = Regex("<v>(.*?)</v>", DOT).find(inner)?.groupValues?.get(1)
            // A shared-string index that is not a number or is out of range yields "". Every type
            // other than s, inlineStr and b uses the raw <v> text.
            val value = when (t) {
                "s" -> v?.trim()?.toIntOrNull()?.let { shared.getOrNull(it) } ?: ""
                "inlineStr" -> Regex("<is\\b[^>]*>(.*?)</is>", DOT).find(inner)?.let { joinTextRuns(it.groupValues[1]) } ?: ""
                "b" -> if (v?.trim() == "1") "BENAR" else "SALAH"
                else -> v?.let { xmlUnescape(it) } ?: ""
            }
            // isi kolom yang dilewati dengan sel kosong
            while (cells.size < colIdx) cells += ""
            // A repeated or earlier column overwrites the existing cell instead of appending.
            if (colIdx < cells.size) cells[colIdx] = value else cells += value
        }
        val line = cells.dropLastWhile { it.isEmpty() }
        // Rows that are empty after trimming are dropped and do not count toward maxRows.
        if (line.isEmpty()) continue
        // truncated is set only when a further non-empty row exists past the limit.
        if (rows.size >= maxRows) { truncated = true; break }
        rows += line
    }
    return rows to truncated
}

/** Daftar lembar: (nama tampil, nama bagian zip) mengikuti urutan workbook. */
fun sheetEntries(workbookXml: String, relsXml: String): List<Pair<String, String>> {
    val rels = mutableMapOf<String, String>()
    for (rel in Regex("<Relationship\\b[^>]*>").findAll(relsXml)) {
        val id = Regex("\\bId=\"([^\"]*)\"").find(rel.value)?.groupValues?.get(1) ?: continue
        val target = Regex("\\bTarget=\"([^\"]*)\"").find(rel.value)?.groupValues?.get(1) ?: continue
        // Relative targets resolve under xl/ ("worksheets/sheet1.xml" becomes
        // "xl/worksheets/sheet1.xml"), and absolute ones lose their leading slash.
        rels[id] = if (target.startsWith("/")) target.removePrefix("/") else "xl/$target"
    }
    // Sheets with no name, no r:id or an unknown relationship id are left out.
    return Regex("<sheet\\b[^>]*>").findAll(workbookXml).mapNotNull { m ->
        val name = Regex("\\bname=\"([^\"]*)\"").find(m.value)?.groupValues?.get(1)?.let(::xmlUnescape) ?: return@mapNotNull null
        val rid = Regex("\\br:id=\"([^\"]*)\"").find(m.value)?.groupValues?.get(1) ?: return@mapNotNull null
        name to (rels[rid] ?: return@mapNotNull null)
    }.toList()
}

/** Bagian dokumen xlsx (nama-bagian-di-zip -> teks XML) -> teks datar. */
fun xlsxToText(parts: Map<String, String>): String {
    val shared = parts["xl/sharedStrings.xml"]?.let(::parseSharedStrings).orEmpty()
    val entries = sheetEntries(parts["xl/workbook.xml"].orEmpty(), parts["xl/_rels/workbook.xml.rels"].orEmpty())
        .filter { it.second in parts }
        .ifEmpty {
            // Fallback used when no listed sheet maps to a stored part: worksheet parts are sorted
            // by name as strings and labelled "Lembar 1", "Lembar 2" and so on.
            parts.keys.filter { it.startsWith("xl/worksheets/") && it.endsWith(".xml") }
                .sorted()
                .mapIndexed { i, n -> "Lembar ${i + 1}" to n }
        }
    return buildString {
        for ((name, path) in entries.take(XLSX_MAX_SHEETS)) {
            // getValue finds every path, since both branches only produce keys taken from parts.
            val (rows, truncated) = parseSheetRows(parts.getValue(path), shared)
            append("[Lembar: ").append(name).append("]\n")
            if (rows.isEmpty()) append("(kosong)\n")
            for (r in rows) append(r.joinToString(" | ")).append('\n')
            if (truncated) append("(Lembar dipotong: hanya $XLSX_MAX_ROWS_PER_SHEET baris pertama dibaca.)\n")
            append('\n')
        }
        // Compares against the full count, before take, so the note reports how many sheets were
        // skipped.
        if (entries.size > XLSX_MAX_SHEETS) {
            append("(Hanya $XLSX_MAX_SHEETS lembar pertama dibaca dari ${entries.size}.)\n")
        }
    }.trim()
}

/** Parse .xlsx streaming: simpan hanya bagian yang relevan, batasi ukuran. */
fun readXlsxText(input: InputStream): String {
    fun wanted(n: String) = n == "xl/workbook.xml" || n == "xl/_rels/workbook.xml.rels" ||
        n == "xl/sharedStrings.xml" || (n.startsWith("xl/worksheets/") && n.endsWith(".xml"))
    val parts = mutableMapOf<String, String>()
    var total = 0L
    ZipInputStream(input).use { zis ->
        while (true) {
            val entry = zis.nextEntry ?: break
            val name = entry.name
            // Unwanted entries are never read; nextEntry moves past them, and they do not count
            // toward total.
            if (!wanted(name)) continue
            val bos = ByteArrayOutputStream()
            val buf = ByteArray(16 * 1024)
            var n: Int
            while (zis.read(buf).also { n = it } >= 0) {
                bos.write(buf, 0, n)
                total += n
                if (bos.size() > MAX_ENTRY_BYTES || total > MAX_TOTAL_BYTES)
                    throw IOException("Berkas Excel terlalu besar untuk dibaca di HP.")
            }
            // Each kept part is decoded as UTF-8.
            parts[entry.name] = bos.toString(Charsets.UTF_8.name())
        }
    }
    return xlsxToText(parts)
}

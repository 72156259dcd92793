/*
 * Robolectric tests for reading attachments. Helper builders create DOCX and XLSX zips and small
 * PDFs in memory. picked writes them to the cache and serves them through FileProvider as content
 * URIs. readAttachment then returns a Result, whose content or failure message is checked.
 * docxXmlToText, xlsxToText and readPlainText are also tested directly. forgetFileProviderRoots
 * must run before each test, or the static root cache would point at the previous test's data
 * directory.
 */
package id.valviria.ai.text

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import id.valviria.ai.ui.chat.readAttachment
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reading attachments (job 3): docx, xlsx, plain text limits, PDFs and the refusal messages. */
@RunWith(RobolectricTestRunner::class)
class DocumentRulesTest {
    /**
     * The Robolectric application, new for each test.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    // FileProvider caches its roots statically; each Robolectric test has a new data dir.
    @Before
    fun forgetFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** A picked file, served like a document provider serves one (name and size by query). */
    private fun picked(name: String, bytes: ByteArray): Uri {
        // getUriForFile only accepts files under a root listed in the provider's paths. These
        // tests rely on cache/camera being one.
        val file = File(ctx.cacheDir, "camera/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // The authority must match the provider declared for this package.
        return FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    }

    private fun read(name: String, bytes: ByteArray) = runBlocking { readAttachment(ctx, picked(name, bytes)) }
    /**
     * Null when the read succeeded.
     */
    private fun failure(name: String, bytes: ByteArray) = read(name, bytes).exceptionOrNull()?.message

    @Test
    fun docxXmlBecomesLinesWithEntitiesDecodedOnce() {
        val xml = "<w:document><w:body><w:p><w:r><w:t>Judul &amp;lt;A&amp;gt; &amp; &quot;B&quot;</w:t></w:r></w:p>" +
            "<w:p><w:r><w:t>  a</w:t><w:tab/><w:t>b</w:t><w:br/><w:t>c  </w:t></w:r></w:p><w:p/><w:p></w:p><w:p></w:p><w:p></w:p>" +
            "<w:p><w:r><w:t>akhir</w:t></w:r></w:p></w:body></w:document>"
        // &amp;lt; decodes only once, to &lt;. Paragraph text is trimmed, w:tab becomes a tab and
        // w:br a newline. The four empty paragraphs collapse into a single blank line.
        assertEquals("Judul &lt;A&gt; & \"B\"\na\tb\nc\n\nakhir", docxXmlToText(xml))
        // Through the reader: the zip's word/document.xml is the text; a zip without it has none.
        assertEquals("Judul &lt;A&gt; & \"B\"\na\tb\nc\n\nakhir", read("laporan.DOCX", zip("word/document.xml" to xml)).getOrThrow().content)
        // The zip holds no word/document.xml, so it yields the no-text message.
        assertEquals("Tidak ada teks yang bisa dibaca di berkas ini.", failure("kosong.docx", zip("word/styles.xml" to "<w:styles/>")))
    }

    @Test
    fun xlsxReadsSheetsInWorkbookOrderWithSharedStringsColumnsAndTruncation() {
        // One row more than the limit, so the sheet must be truncated.
        val many = (1..XLSX_MAX_ROWS_PER_SHEET + 1).joinToString("") { "<row r=\"$it\"><c r=\"A$it\"><v>$it</v></c></row>" }
        // Maps part paths to their XML. The workbook lists sheet2 first, and its relationship
        // target is absolute (/xl/...) while sheet1's is relative to xl/.
        val text = xlsxToText(mapOf(
            "xl/workbook.xml" to "<workbook><sheets><sheet name=\"Biaya &amp; Lain\" sheetId=\"2\" r:id=\"rId2\"/>" +
                "<sheet name=\"Penjualan\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/>" +
                "<Relationship Id=\"rId2\" Target=\"/xl/worksheets/sheet2.xml\"/></Relationships>",
            "xl/sharedStrings.xml" to "<sst><si><t>Nama</t></si><si><r><t>Ha</t></r><r><t xml:space=\"preserve\">rga</t></r>" +
                "<rPh sb=\"0\"><t>ハ</t></rPh></si><si><t/></si><si><t>a&amp;lt;b</t></si></sst>",
            "xl/worksheets/sheet1.xml" to "<sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"C1\" t=\"s\"><v>1</v></c></row>" +
                "<row r=\"2\"><c r=\"A2\"/><c r=\"B2\" t=\"s\"><v>9</v></c></row>" +
                "<row r=\"3\"><c r=\"A3\" t=\"inlineStr\"><is><t>Beras</t></is></c><c><v>12000</v></c><c r=\"D3\" t=\"b\"><v>1</v></c>" +
                "<c r=\"E3\" t=\"s\"><v>3</v></c></row></sheetData>",
            "xl/worksheets/sheet2.xml" to "<sheetData>$many</sheetData>",
        ))
        val lines = text.lines()
        assertEquals("[Lembar: Biaya & Lain]", lines[0])
        // lines[0] is the sheet header and lines[1..200] are rows 1 to 200, so the limit shown is
        // 200 rows, followed by the truncation note.
        assertEquals("200", lines[200])
        assertEquals("(Lembar dipotong: hanya 200 baris pertama dibaca.)", lines[201])
        // The rich runs Ha and rga join into Harga, and the phonetic ハ is ignored. C1 leaves an
        // empty B column. Row 2 (empty A2, shared index 9 with no entry) adds no line. A cell
        // without r goes in the next column. A t="b" value of 1 becomes BENAR. Shared string 3
        // decodes once, to a&lt;b.
        assertTrue(text, text.endsWith("[Lembar: Penjualan]\nNama |  | Harga\nBeras | 12000 |  | BENAR | a&lt;b"))
        // The same parts through the zip reader and readAttachment.
        val file = zip("xl/workbook.xml" to "<workbook><sheets><sheet name=\"S\" r:id=\"rId1\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/></Relationships>",
            "xl/worksheets/sheet1.xml" to "<sheetData><row><c t=\"inlineStr\"><is><t>ok</t></is></c></row></sheetData>")
        // A cell without r in a row without r still lands in column A.
        assertEquals("[Lembar: S]\nok", read("data.xlsx", file).getOrThrow().content)
    }

    @Test
    fun plainTextHasASizeLimitAndRefusalsHaveMessages() {
        // Exactly the limit is accepted; one byte more throws DocumentTooBig, which readAttachment
        // reports as the size message.
        assertEquals(MAX_DOCUMENT_BYTES, readPlainText(ByteArray(MAX_DOCUMENT_BYTES) { 'a'.code.toByte() }.inputStream()).length)
        assertThrows(DocumentTooBig::class.java) { readPlainText(ByteArray(MAX_DOCUMENT_BYTES + 1).inputStream()) }
        assertEquals("Berkas terlalu besar (maksimal 5 MB).", failure("besar.log", ByteArray(MAX_DOCUMENT_BYTES + 1) { 'x'.code.toByte() }))
        // Markdown is returned unchanged.
        assertEquals("# Catatan\nisi", read("catatan.md", "# Catatan\nisi".toByteArray()).getOrThrow().content)
        assertTrue(failure("arsip.zip", zip("a.txt" to "teks"))!!.startsWith("Jenis berkas ini belum didukung."))
        // Whitespace-only text counts as having no text.
        assertEquals("Tidak ada teks yang bisa dibaca di berkas ini.", failure("kosong.txt", " \n\t \n".toByteArray()))
    }

    @Test
    fun pdfTextIsReadAndLockedOrTextlessPdfsAreRefused() {
        // PDFBox must be given the context before it can load fonts from its assets.
        PDFBoxResourceLoader.init(ctx)
        val att = read("surat.pdf", pdf("Rapat anggaran dimulai pukul sembilan")).getOrThrow()
        assertEquals("surat.pdf", att.name)
        assertEquals("Rapat anggaran dimulai pukul sembilan", att.content)
        // An empty user password opens without prompting, but the PDF is still refused as locked.
        assertEquals("PDF ini dikunci dengan kata sandi, jadi tidak bisa dibaca.", failure("kunci.pdf", pdf("rahasia", userPassword = "")))
        assertEquals("PDF ini dikunci dengan kata sandi, jadi tidak bisa dibaca.", failure("sandi.pdf", pdf("rahasia", userPassword = "1234")))
        // A page with only a filled rectangle has no text to extract.
        assertTrue(failure("scan.pdf", pdf(null))!!.startsWith("PDF ini tidak berisi teks (mungkin hasil scan/foto)."))
    }

    /**
     * Builds a one-page PDF. It has a Helvetica line at (72, 700), or a filled rectangle when line
     * is null, and 128-bit encryption when a user password is given.
     */
    private fun pdf(line: String?, userPassword: String? = null): ByteArray = ByteArrayOutputStream().also { out ->
        PDDocument().use { doc ->
            val page = PDPage().also(doc::addPage)
            PDPageContentStream(doc, page).use { cs ->
                if (line != null) { cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 12f); cs.newLineAtOffset(72f, 700f); cs.showText(line); cs.endText() }
                else { cs.addRect(72f, 600f, 200f, 100f); cs.fill() }
            }
            if (userPassword != null) doc.protect(StandardProtectionPolicy("pemilik", userPassword, AccessPermission()).apply { encryptionKeyLength = 128 })
            doc.save(out)
        }
    }.toByteArray()

    /**
     * Each pair is an entry name and its text, stored in the given order.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
    }.toByteArray()
}

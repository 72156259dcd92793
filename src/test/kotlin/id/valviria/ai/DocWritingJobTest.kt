/*
 * Drives the makalah flow through the UI. With a model installed, it opens Chat, checks that a
 * short title is refused, and waits for every section. It then checks the copied text, the saved
 * PDF and the Lanjutkan action. A second test feeds PdfExporterV2 fixed input to check where pages
 * break. Both tests check ordering with assertInOrder, and both parse PDF bytes with PdfBox, whose
 * resource loader must be initialised with the app context before PDDocument.load.
 */
package id.valviria.ai

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import id.valviria.ai.export.PdfExporterV2
import id.valviria.ai.export.ShadowPdfDocument
import id.valviria.ai.text.DocKind
import id.valviria.ai.text.buildSections
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Jobs 5 and 6: a makalah written section by section from the welcome stage, then Salin, Simpan PDF
 * and Lanjutkan under the reply. android.graphics.pdf has no backend under Robolectric, so
 * [ShadowPdfDocument] turns what PdfExporterV2 draws into a PDF.
 */
@RunWith(RobolectricTestRunner::class)
// Wider than 320dp a text field in a dialog never lets Compose go idle (robolectric#8460).
@Config(shadows = [ShadowPdfDocument::class], qualifiers = "w320dp-h891dp")
class DocWritingJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun makalahIsWrittenInOrderThenCopiedSavedAsPdfAndContinued() {
        check(installTestModel(afresh = true).isSuccess)      // the engine is a process-wide singleton
        rule.waitFor("Beranda")
        rule.onNodeWithText("Chat").performClick()
        rule.waitFor("Siap membantu Anda")

        rule.onNodeWithText("Tulis Makalah", substring = true).performClick()
        rule.waitFor("Mulai menulis")
        // The title field is the node that both accepts text input and contains the label text, so
        // another text field on the stage cannot be picked by mistake.
        val title = rule.onNode(hasSetTextAction() and hasText("Judul / topik", substring = true))
        title.performTextInput("Media ajar")                 // 10 characters: refused
        // The start button stays disabled for the short title. The field is cleared before
        // retyping because performTextInput adds to what the field already holds.
        rule.onNodeWithText("Mulai menulis").assertIsNotEnabled()
        title.performTextClearance()
        title.performTextInput("Dampak media sosial pada remaja")
        rule.onNodeWithText("Mulai menulis").assertIsEnabled().performClick()

        // The first bubble echoes the title and the default length on two lines, and matching the
        // whole string checks both.
        rule.waitFor("Tulis makalah: Dampak media sosial pada remaja\nPanjang tiap bab: Sedang")
        rule.waitFor("Lanjutkan")                             // shown once the last section is done
        // The reply is long, so Salin may lie below the visible area and is scrolled into view
        // before the tap.
        rule.onNodeWithText("Salin").performScrollTo().performClick()
        // The copied text is read back from the system clipboard. The !! assertions make the test
        // fail at once if nothing was copied.
        val copied = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // Expected order: the kind label, the title, then every makalah heading from
        // buildSections. The same list is reused for the PDF check.
        val expected = listOf("MAKALAH", "Dampak media sosial pada remaja") + buildSections(DocKind.Makalah).map { it.heading }
        assertInOrder(copied, expected)
        // Beyond order, this pins the layout: label and title each on their own line, a blank
        // line, then the first heading followed by a blank line.
        assertTrue(copied.startsWith("MAKALAH\nDampak media sosial pada remaja\n\nKATA PENGANTAR\n\n"))

        // Simpan PDF starts a create-document request for a result. The shadow hands that intent
        // back so its action and MIME type can be checked.
        rule.onNodeWithText("Simpan PDF").performClick()
        rule.waitForIdle()
        val create = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        assertEquals("application/pdf", create.type)
        val target = File(app.cacheDir, "makalah.pdf")
        // Answering with a file Uri plays the user's choice of location, and the app then writes
        // the PDF into that file.
        shadowOf(rule.activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        rule.waitFor("PDF tersimpan.")
        // The four-byte PDF header is a quick check before full parsing.
        assertEquals("%PDF", String(target.readBytes(), 0, 4))
        PDFBoxResourceLoader.init(app)
        PDDocument.load(target).use { pdf ->
            val text = PDFTextStripper().getText(pdf)
            // Legacy graphics measure text without fonts, so the page count is the footer's, not fixed here.
            assertTrue(text, "Halaman 1 dari ${pdf.numberOfPages}" in text)
            // The same headings must survive, in the same order, into the text extracted from the
            // PDF.
            assertInOrder(text, expected)
        }

        rule.onNodeWithText("Lanjutkan").performClick()
        // The wait passes once the continuation text appears on screen.
        rule.waitFor("Lanjutkan dari kalimat terakhir.")
    }

    @Test
    fun pdfPagesBreakBetweenWholeRows() {
        // Each test initialises PdfBox itself, since either test may run first or alone.
        PDFBoxResourceLoader.init(app)
        val out = ByteArrayOutputStream()
        // 100 one-line paragraphs of 18 pt on a 698 pt A4 text area: 38 + 38 + 24 rows.
        PdfExporterV2.write((1..100).joinToString("\n") { "Baris nomor $it dari seratus." }, out)
        val bytes = out.toByteArray()
        assertEquals("%PDF", String(bytes, 0, 4))
        PDDocument.load(bytes).use { pdf ->
            assertEquals(3, pdf.numberOfPages)
            // Extracts one page's text by setting the stripper's start and end page to the same
            // number.
            val page = { n: Int -> PDFTextStripper().apply { startPage = n; endPage = n }.getText(pdf) }
            // Row 38 is the last row on page 1 and row 39 must not appear there, so no row is
            // split across the break.
            assertTrue(page(1).contains("Baris nomor 38 dari") && !page(1).contains("nomor 39 "))
            // Page 2 holds rows 39 to 76, a second block of 38.
            assertTrue(page(2).contains("Baris nomor 39 dari") && page(2).contains("Baris nomor 76 dari"))
            // Page 3 holds the remaining 24 rows, and its footer shows the total of 3 pages.
            assertTrue(page(3).contains("Halaman 3 dari 3") && page(3).contains("Baris nomor 100 dari"))
        }
    }

    /**
     * Fails naming the first part that is missing or that occurs only before the end of the
     * previous match.
     */
    private fun assertInOrder(text: String, parts: List<String>) {
        var at = 0
        for (p in parts) {
            val i = text.indexOf(p, at)
            assertTrue("\"$p\" missing or out of order in:\n$text", i >= 0)
            // Moving past each match means a part cannot be satisfied by an earlier occurrence.
            // For example, a heading that also occurs in the title must appear again after it.
            at = i + p.length
        }
    }
}

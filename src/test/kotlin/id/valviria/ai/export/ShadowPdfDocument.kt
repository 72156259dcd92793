/*
 * Records what is drawn on each PDF page during a Robolectric test and replays it into a real PDF.
 * startPage creates a recording canvas and stores it with its page info in start order. The export
 * code then draws onto the returned Page's canvas. writeTo rebuilds every stored page in PDFBox
 * and replays its recorded text and lines. Because finishPage and close keep everything, writeTo
 * can run at any point after the pages are drawn.
 */
package id.valviria.ai.export

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test shadow of android.graphics.pdf.PdfDocument. Robolectric has no native PDF backend: the real
 * class gets 0 from nativeCreateDocument and startPage throws "IllegalStateException: document is
 * closed!". This shadow records the text and lines drawn on each page's Canvas and writes them as a
 * real PDF with PDFBox-Android, so tests can read pages and words back.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * One recorded drawing call. For text, x is the left edge and y the baseline. For a line, text
     * is null and (x2, y2) is the end point.
     */
    private class Op(val text: String?, val x: Float, val y: Float, val x2: Float, val y2: Float, val size: Float, val bold: Boolean)
    private class RecCanvas : Canvas() {
        val ops = ArrayList<Op>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            val w = paint.measureText(text)
            // PDFBox always starts text at its left edge, so alignment is resolved here. For
            // example, centred text 40 units wide drawn at x=100 is stored at x=80.
            val left = when (paint.textAlign) { Paint.Align.CENTER -> x - w / 2; Paint.Align.RIGHT -> x - w; else -> x }
            // A null typeface counts as regular weight.
            ops += Op(text, left, y, 0f, 0f, paint.textSize, paint.typeface?.isBold == true)
        }
        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            ops += Op(null, startX, startY, stopX, stopY, 0f, false)
        }
    }
    /**
     * Pages in the order startPage was called; writeTo emits them in this order.
     */
    private val pages = ArrayList<Pair<PdfDocument.PageInfo, RecCanvas>>()

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = RecCanvas()
        pages += info to canvas
        // PdfDocument.Page has no public constructor, so reflection wraps the recording canvas.
        // The caller's page.canvas is then this RecCanvas.
        val ctor = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        ctor.isAccessible = true
        return ctor.newInstance(canvas, info)
    }

    /**
     * Both are no-ops, so pages already recorded stay available to getPages and writeTo.
     */
    @Implementation protected fun finishPage(page: PdfDocument.Page) {}
    @Implementation protected fun close() {}
    @Implementation protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())   // fonts come from its assets
        PDDocument().use { doc ->
            for ((info, canvas) in pages) {
                // Canvas y grows down from the top and PDF y grows up from the bottom, so every y
                // below is flipped as h - y. On an 842-high page, y=72 becomes 770.
                val h = info.pageHeight.toFloat()
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), h)).also(doc::addPage)
                PDPageContentStream(doc, page).use { cs ->
                    for (op in canvas.ops) {
                        // A line op becomes a stroked path from its start point to its end point.
                        if (op.text == null) { cs.moveTo(op.x, h - op.y); cs.lineTo(op.x2, h - op.y2); cs.stroke(); continue }
                        val font = if (op.bold) PDType1Font.HELVETICA_BOLD else PDType1Font.HELVETICA
                        // Standard-14 fonts encode WinAnsi only; other characters become '?'.
                        val text = op.text.map { c -> if (runCatching { font.encode(c.toString()) }.isSuccess) c else '?' }.joinToString("")
                        // The font size is the Paint's textSize, so sizes in the PDF match the
                        // drawn sizes.
                        cs.beginText(); cs.setFont(font, op.size); cs.newLineAtOffset(op.x, h - op.y); cs.showText(text); cs.endText()
                    }
                }
            }
            // Saves only after every page is replayed; use closes the PDDocument afterwards.
            doc.save(out)
        }
    }
}

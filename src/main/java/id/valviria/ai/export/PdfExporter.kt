/*
 * Renders reply text into an A4 PDF in two passes. First it turns the text into styled lines with
 * buildDocLines, wraps each non-blank line to the usable width with the Paint that will draw it,
 * and gives every wrapped row a fixed height for its style. paginate then groups row indices into
 * pages by those heights, and the second pass draws each page's rows top-down with a page-number
 * footer before writing the document to the stream.
 */
package id.valviria.ai.export

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import id.valviria.ai.text.LineStyle
import id.valviria.ai.text.buildDocLines
import id.valviria.ai.text.paginate
import id.valviria.ai.text.wrapText
import java.io.IOException
import java.io.OutputStream

/**
 * Exports a reply to an A4 PDF (android.graphics.pdf). Structure is derived by
 * our pure text pipeline; this only paints lines and paginates their measured
 * heights so text never overflows or gets clipped at page boundaries.
 */
object PdfExporter {

    private const val PAGE_W = 595  // A4 @ 72dpi
    /**
     * The height given to paginate is 842 − TOP − BOTTOM = 714 points per page.
     */
    private const val PAGE_H = 842
    private const val MARGIN_X = 56f
    private const val TOP = 64f
    private const val BOTTOM = 64f

    @Throws(IOException::class)
    fun write(text: String, out: OutputStream) {
        // Measure & wrap with Android Paints up front (pure height accounting).
        val items = ArrayList<Item>()
        for (line in buildDocLines(text)) {
            // Blank lines are not wrapped, but they still add a 9-point gap row, so the spacing
            // counts toward pagination.
            if (line.style == LineStyle.Blank) {
                items.add(Item("", line.style, heightFor(line.style)))
                continue
            }
            val paint = paintFor(line.style)
            // For example, a body line gets 595 − 112 = 483 points, and an Item gets 465 points
            // after its 18-point indent.
            val maxWidth = (PAGE_W - MARGIN_X * 2) - indentFor(line.style)
            for (w in wrapText(line.text, maxWidth) { paint.measureText(it) }) {
                items.add(Item(w, line.style, heightFor(line.style)))
            }
        }

        val pages = paginate(items.map { it.height }, PAGE_H - TOP - BOTTOM)

        val doc = PdfDocument()
        try {
            val footPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = 8f
                color = Color.GRAY
                textAlign = Paint.Align.CENTER
            }
            pages.forEachIndexed { i, range ->
                val info = PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, i + 1).create()
                val page = doc.startPage(info)
                val canvas = page.canvas
                var y = TOP
                for (idx in range) {
                    // Out-of-range indices are skipped, and y does not advance for them.
                    val it = items.getOrNull(idx) ?: continue
                    if (it.style != LineStyle.Blank) {
                        val paint = paintFor(it.style)
                        val x = MARGIN_X + indentFor(it.style)
                        // The baseline sits three quarters of the way down the row, for example y
                        // + 13.5 for an 18-point body row.
                        canvas.drawText(it.text, x, y + it.height * 0.75f, paint)
                    }
                    y += it.height
                }
                canvas.drawText(
                    "Halaman ${i + 1}  |  Dibuat oleh VALVIRIA AI. Draf AI dapat keliru, periksa sebelum dipakai.",
                    PAGE_W / 2f,
                    PAGE_H - 30f,
                    footPaint,
                )
                doc.finishPage(page)
            }
            doc.writeTo(out)
            out.flush()
        } finally {
            // The document is closed even when writeTo or flush throws, and the exception still
            // propagates to the caller.
            doc.close()
        }
    }

    private fun paintFor(style: LineStyle): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        when (style) {
            LineStyle.Heading -> { typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD); textSize = 15f }
            LineStyle.Sub -> { typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD); textSize = 12.5f }
            else -> { typeface = Typeface.SERIF; textSize = 12f }
        }
    }

    private fun heightFor(style: LineStyle): Float = when (style) {
        LineStyle.Heading -> 26f
        LineStyle.Sub -> 20f
        LineStyle.Blank -> 9f
        else -> 18f // body & item
    }

    private fun indentFor(style: LineStyle): Float = if (style == LineStyle.Item) 18f else 0f

    private class Item(val text: String, val style: LineStyle, val height: Float)
}

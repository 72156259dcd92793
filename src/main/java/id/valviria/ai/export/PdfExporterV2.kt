package id.valviria.ai.export

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import id.valviria.ai.text.BlockKind
import id.valviria.ai.text.ReplyBlock
import id.valviria.ai.text.avoidOrphanHeads
import id.valviria.ai.text.buildReplyBlocksV2
import id.valviria.ai.text.paginate
import id.valviria.ai.text.wrapText
import java.io.IOException
import java.io.OutputStream

/**
 * Exports a reply to an A4 PDF (android.graphics.pdf): a branded VALVIRIA AI
 * header line (+ title) and per-page footer, a centered Title block with a rule,
 * Heading/Sub with accent rules, Bullet/Numbered markers with hanging indent,
 * orphan-head avoidance and bold lead terms.
 *
 * All structure/logic (blocks, wrapping model, pagination) lives in the pure
 * `text` layer; this only renders an already-paginated plan.
 */
object PdfExporterV2 {
    private const val PAGE_W = 595      // A4 @ 72dpi (portrait)
    private const val PAGE_H = 842
    private const val MX = 60f          // outer left/right margin
    private const val TOP = 78f         // content top on every page
    private const val BOTTOM = 66f      // content bottom (footer band below)

    private const val INK = 0xFF1B1F2A.toInt()
    private const val BLUE = 0xFF2B4FC4.toInt()
    private const val GREY = 0xFF8A93A6.toInt()

    private fun paint(size: Float, bold: Boolean = false, color: Int = INK, serif: Boolean = true) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            typeface = Typeface.create(
                if (serif) Typeface.SERIF else Typeface.SANS_SERIF,
                if (bold) Typeface.BOLD else Typeface.NORMAL,
            )
        }

    // ---------- metrics ----------

    private fun sizeOf(k: BlockKind) = when (k) {
        BlockKind.Title -> 20f; BlockKind.Heading -> 15f; BlockKind.Sub -> 12.5f; BlockKind.Cover -> 10f
        else -> 12f
    }

    /** Vertical advance for a block kind (space before/after taken by caller). */
    private fun lineH(k: BlockKind) = when (k) {
        BlockKind.Title -> 28f; BlockKind.Heading -> 22f; BlockKind.Sub -> 19f
        BlockKind.Spacer -> 8f; BlockKind.Cover -> 22f; else -> 18f
    }

    private fun indentOf(k: BlockKind) = when (k) {
        BlockKind.Bullet -> 16f            // prose starts after the marker bullet
        BlockKind.Numbered -> 22f          // hanging: text after "12."
        else -> 0f
    }

    private fun isHead(k: BlockKind) =
        k == BlockKind.Heading || k == BlockKind.Sub || k == BlockKind.Cover || k == BlockKind.Title

    // ---------- rendering ----------

    private class Row(val b: ReplyBlock?, val text: String, val first: Boolean, val height: Float)

    @Throws(IOException::class)
    fun write(text: String, out: OutputStream) {
        val blocks = buildReplyBlocksV2(text)
        val title = blocks.firstOrNull { it.kind == BlockKind.Title }?.text

        // Measure + lay out every block into measured rows (text, height) so the
        // page-fill model is honest. Rows never split mid-row.
        val rows = ArrayList<Row>()
        for (b in blocks) {
            if (b.kind == BlockKind.Spacer) {
                // A Spacer is one unwrapped row carrying only its height.
                rows.add(Row(b, "", true, lineH(b.kind))); continue
            }
            // The same four kinds count as heads in isHead and get bold paint here.
            val bold = b.kind == BlockKind.Heading || b.kind == BlockKind.Sub ||
                b.kind == BlockKind.Title || b.kind == BlockKind.Cover
            // A Cover is measured with the sans, letter-spaced paint it is drawn with.
            val p = paint(sizeOf(b.kind), bold, serif = b.kind != BlockKind.Cover)
                .apply { if (b.kind == BlockKind.Cover) letterSpacing = 0.35f }
            val maxW = (PAGE_W - MX * 2) - indentOf(b.kind)
            // The lead is wrapped together with the text, joined by one space, so its width counts
            // toward the first line. drawWithLead relies on that first line starting with the
            // lead.
            val full = if (b.lead.isNotEmpty()) "${b.lead} ${b.text}" else b.text
            val lines = wrapText(full, maxW) { p.measureText(it) }
            lines.forEachIndexed { i, ln ->
                val pre = if (b.kind == BlockKind.Heading) 8f else 0f
                rows.add(Row(b, ln, i == 0, lineH(b.kind) + if (i == 0) pre else 0f))
            }
        }
        val heights = rows.map { it.height }
        /**
         * The plan from paginate is adjusted with a predicate marking head rows. Rows beyond the
         * list count as non-heads.
         */
        val pages = avoidOrphanHeads(paginate(heights, PAGE_H - TOP - BOTTOM)) { i ->
            val b = rows.getOrNull(i)?.b; b != null && isHead(b.kind)
        }

        val doc = PdfDocument()
        try {
            pages.forEachIndexed { pi, range ->
                val page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pi + 1).create())
                val c: Canvas = page.canvas
                // The "of N" footer needs the total page count, known only after pagination.
                drawFrame(c, pi + 1, pages.size, title)
                var y = TOP
                for (idx in range) {
                    val r = rows.getOrNull(idx) ?: continue
                    y = drawRow(c, r, y, PAGE_W - MX * 2)
                }
                doc.finishPage(page)
            }
            doc.writeTo(out)
            // The document is closed in finally even if writing fails. The stream is only flushed;
            // the caller owns and closes it.
            out.flush()
        } finally {
            doc.close()
        }
    }

    /** Header branding line (+ title) and footer on every page. */
    private fun drawFrame(c: Canvas, pageNo: Int, total: Int, title: String?) {
        // Header: tiny brand, accent.
        val brand = paint(8f, bold = true, color = BLUE, serif = false)
        brand.letterSpacing = 0.20f
        c.drawText("VALVIRIA AI", MX, 38f, brand)
        if (!title.isNullOrBlank()) {
            val t = paint(8f, color = GREY, serif = false).apply { textAlign = Paint.Align.RIGHT }
            // Header title is capped at 60 characters, right-aligned against the margin.
            c.drawText(title.take(60), PAGE_W - MX, 38f, t)
        }
        // One rule paint is shared by the header and footer lines.
        val rule = Paint().apply { color = 0xFFD5DAE6.toInt(); strokeWidth = 0.7f }
        c.drawLine(MX, 46f, PAGE_W - MX, 46f, rule)
        // Footer rule + note + page number.
        c.drawLine(MX, PAGE_H - 48f, PAGE_W - MX, PAGE_H - 48f, rule)
        val foot = paint(8f, color = GREY, serif = false).apply { textAlign = Paint.Align.CENTER }
        c.drawText(
            "Halaman $pageNo dari $total  |  Dibuat oleh VALVIRIA AI. Draf AI dapat keliru, periksa sebelum dipakai.",
            PAGE_W / 2f, PAGE_H - 32f, foot,
        )
    }

    /** Draws one row starting at [y0] and returns the next y. */
    private fun drawRow(c: Canvas, r: Row, y0: Float, usable: Float): Float {
        // A row without a block only advances y.
        val b = r.b ?: return y0 + r.height
        if (b.kind == BlockKind.Spacer) return y0 + r.height
        val pre = if (b.kind == BlockKind.Heading && r.first) 8f else 0f
        val y = y0 + pre
        // Baseline excludes the head gap. A first Heading row is 30 pt high: y = y0 + 8, baseline
        // = y + 22 * 0.75 = y + 16.5.
        val baseline = y + (r.height - pre) * 0.75f // baseline inside row
        when (b.kind) {
            BlockKind.Cover -> {
                val p = paint(10f, bold = true, color = BLUE, serif = false).apply {
                    textAlign = Paint.Align.CENTER; letterSpacing = 0.35f
                }
                c.drawText(r.text, PAGE_W / 2f, baseline, p)
            }
            BlockKind.Title -> {
                val p = paint(20f, bold = true, color = INK).apply { textAlign = Paint.Align.CENTER }
                c.drawText(r.text, PAGE_W / 2f, baseline, p)
                val rule = Paint().apply { color = BLUE; strokeWidth = 1.5f }
                // Title rule is 56 pt wide, centered, 3 pt below the row's bottom edge.
                c.drawLine(PAGE_W / 2f - 28f, y + r.height + 3f, PAGE_W / 2f + 28f, y + r.height + 3f, rule)
            }
            BlockKind.Heading -> {
                c.drawText(r.text, MX, baseline, paint(15f, bold = true, color = BLUE))
                if (r.first) {
                    val acc = Paint().apply { color = BLUE; strokeWidth = 1.2f }
                    // Only the first row of a wrapped Heading gets the 30 pt accent, 4 pt above
                    // the row bottom.
                    c.drawLine(MX, y0 + r.height - 4f, MX + 30f, y0 + r.height - 4f, acc)
                }
            }
            BlockKind.Sub -> {
                c.drawText(r.text, MX, baseline, paint(12.5f, bold = true, color = INK))
            }
            BlockKind.Bullet, BlockKind.Numbered -> {
                val ind = indentOf(b.kind)
                // Marker (drawn once, from the block head, first row only).
                if (r.first) {
                    val mk = paint(12f, bold = true, color = BLUE)
                    c.drawText(b.marker, MX + 2f, baseline, mk)
                }
                // Wrapped text at the hanging indent; first row carries the bold lead.
                val p = paint(12f)
                drawWithLead(c, r.text, b, r.first, MX + ind, baseline, p)
            }
            else -> {
                c.drawText(r.text, MX, baseline, paint(12f))
            }
        }
        return y0 + r.height
    }

    /** Draw a body/bullet line; bold the lead term on the first row if present. */
    private fun drawWithLead(c: Canvas, line: String, b: ReplyBlock, first: Boolean, x: Float, baseline: Float, body: Paint) {
        // Bold split only happens when the row begins with the lead. If wrapping broke the lead
        // across rows, the row is drawn plain.
        if (first && b.lead.isNotEmpty() && line.startsWith(b.lead)) {
            val lp = paint(12f, bold = true)
            c.drawText(b.lead, x, baseline, lp)
            val rest = line.removePrefix(b.lead).trimStart()
            // Offset is measured with the bold paint including the trailing space, so the rest
            // starts one bold space after the lead.
            c.drawText(rest, x + lp.measureText(b.lead + " "), baseline, paint(12f))
        } else {
            c.drawText(line, x, baseline, body)
        }
    }
}

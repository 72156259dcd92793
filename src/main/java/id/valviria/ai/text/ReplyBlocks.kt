package id.valviria.ai.text

/** Largest index of the `": "` separator at which [splitLead] still splits. */
const val LEAD_MAX = 36

/**
 * A "lead-in" is a short label immediately before an item's real content,
 * ending in a colon:
 *   `Kipas Angin Cangih Otomatis: Kipas cangih otomatis 3 PWT Prestasi …`
 * [splitLead] only splits when the part before `": "` is plausibly a label:
 * short, free of sentence punctuation, and followed by non-empty text.
 * Otherwise it returns an empty lead and the whole [text].
 *
 * Only ever called on list/numbered items, never on prose.
 */
fun splitLead(text: String): Pair<String, String> {
    val idx = text.indexOf(": ")
    if (idx < 2 || idx > LEAD_MAX) return "" to text

    // The lead keeps its colon.
    val head = text.substring(0, idx + 1)
    if (head.any { it == '.' || it == '!' || it == '?' || it == ',' }) return "" to text
    val rest = text.substring(idx + 2).trim()
    if (rest.isEmpty()) return "" to text
    return head to rest
}

// A list item: group 1 a number or single-letter marker ("1." "a)"), group 2 a bullet ("-" "•"),
// group 3 the item text.
private val LETTER_OR_BULLET = Regex("""^(?:(\d{1,3}|[A-Za-z])[.)]|([-•*]))\s+(.+)$""")

// A numbered line: group 1 the number, group 2 the text.
private val NUMBERED = Regex("""^(\d{1,3})[.)]\s+(.+)$""")

// Cover kicker words that may open a document.
private val COVER_WORDS = setOf("MAKALAH", "PROPOSAL")

/**
 * Group the model's reply [text] into structural [ReplyBlock]s — cover, title,
 * headings, sub-headings, numbered / bulleted items, prose lines, and
 * blank-line spacers. Every non-blank line becomes one block; a run of blank
 * lines becomes a single [BlockKind.Spacer], and trailing spacers are dropped.
 *
 * Works off the deterministic [classifyLine] classifier, so the same line
 * always lands in the same kind of block. No model involvement.
 */
fun buildReplyBlocks(text: String): List<ReplyBlock> {
    val blocks = mutableListOf<ReplyBlock>()
    var sawContent = false   // a cover is only recognised before any content
    var afterCover = false   // the next content line is the title

    for (raw in text.replace("\r\n", "\n").lines()) {
        val line = raw.trim()
        if (line.isEmpty()) {
            // Collapse runs, never lead with a spacer, and keep none between cover and title.
            if (!afterCover && blocks.isNotEmpty() && blocks.last().kind != BlockKind.Spacer) {
                blocks += ReplyBlock(BlockKind.Spacer, "")
            }
            continue
        }

        // The document cover kicker ("MAKALAH" / "PROPOSAL"). Only a bare
        // cover word right at the START is the cover.
        if (!sawContent && line in COVER_WORDS) {
            blocks += ReplyBlock(BlockKind.Cover, line)
            sawContent = true
            afterCover = true
            continue
        }
        // The first line after the cover is the TITLE.
        if (afterCover) {
            blocks += ReplyBlock(BlockKind.Title, line)
            afterCover = false
        } else {
            when (classifyLine(line)) {
                LineStyle.Heading -> blocks +=
                    ReplyBlock(BlockKind.Heading, line.trimEnd(':').trim())
                LineStyle.Sub -> blocks +=
                    ReplyBlock(BlockKind.Sub, line.trimEnd(':').trim())
                LineStyle.Item -> {
                    val m = LETTER_OR_BULLET.matchEntire(line)
                    if (m != null) {
                        val isNumbered = m.groupValues[1].isNotEmpty()
                        val marker = m.groupValues[1]
                        val (lead, body) = splitLead(m.groupValues[3])
                        blocks += ReplyBlock(
                            if (isNumbered) BlockKind.Numbered else BlockKind.Bullet,
                            body,
                            if (isNumbered) "$marker." else "•",
                            lead,
                        )
                    } else blocks += ReplyBlock(BlockKind.Para, line)
                }
                else -> {
                    val m = NUMBERED.matchEntire(line)
                    if (m != null) {
                        val (lead, body) = splitLead(m.groupValues[2])
                        blocks += ReplyBlock(BlockKind.Numbered, body, "${m.groupValues[1]}.", lead)
                    } else blocks += ReplyBlock(BlockKind.Para, line)
                }
            }
        }
        sawContent = true
    }
    // Trim a trailing spacer so the bubble doesn't end on dead space.
    while (blocks.isNotEmpty() && blocks.last().kind == BlockKind.Spacer) blocks.removeAt(blocks.size - 1)
    return blocks
}

/** The document title, if the reply opened with a [BlockKind.Title]. */
fun documentTitle(blocks: List<ReplyBlock>): String? =
    blocks.firstOrNull { it.kind == BlockKind.Title }?.text

/**
 * Keep headings from being stranded at the bottom of a page.
 *
 * [pages] are start..end (inclusive) block slices. When the blocks just
 * before a page break are headings (per [isHead]), the break moves back so
 * those headings open the next page together with their body. Every page
 * keeps at least its first block, and the last page still ends where the
 * input's last page ended.
 *
 * Pure page-boundary arithmetic — no block content read or changed.
 */
fun avoidOrphanHeads(
    pages: List<IntRange>,
    isHead: (Int) -> Boolean,
): List<IntRange> {
    if (pages.size < 2) return pages
    val starts = pages.map { it.first }.toMutableList()
    val end = pages.last().last
    for (i in 0 until starts.size - 1) {
        var s = starts[i + 1]
        while (s - 1 > starts[i] && isHead(s - 1)) s -= 1
        starts[i + 1] = s
    }
    return starts.indices.map { j ->
        val st = starts[j]
        val en = if (j == starts.size - 1) end else starts[j + 1] - 1
        st..en
    }
}

// ── Mid-level sub-heading promotion ─────────────────────────────────
//
// The deterministic classifier ([classifyLine]) only catches the heading
// forms it knows. A short label line above a list or a paragraph otherwise
// sits as an indistinct body paragraph and the document reads flat.
//
// [buildReplyBlocksV2] therefore runs a second pass that promotes such a line
// to a [BlockKind.Sub] heading. It is context-gated and [looksLikeSub] checks
// the line's shape, so ordinary prose is left alone.
//
// The text is kept verbatim; only the [BlockKind] changes.

private const val SUB_MAX_CHARS = 60
private const val SUB_MAX_WORDS = 8
private val SUB_END_BAD = charArrayOf('.', ',', ';', '!', '?')

/** A short, capitalized fragment with few words — the shape of a sub-heading. */
private fun looksLikeSub(t: String): Boolean {
    if (t.length > SUB_MAX_CHARS || t.isEmpty()) return false
    if (!t.first().isUpperCase()) return false               // a sub-heading opens capitalized
    if (t.last() in SUB_END_BAD) return false
    if (Regex("\\s+").split(t.trim()).size > SUB_MAX_WORDS) return false
    return true
}

/**
 * [buildReplyBlocks] plus the mid-level sub-heading pass. A [BlockKind.Para]
 * is promoted to [BlockKind.Sub] when the block right before it is a spacer,
 * a heading, a sub-heading or the title (or it opens the reply), its first
 * non-spacer successor is body content (para, bullet or numbered item), and
 * [looksLikeSub] accepts its text.
 *
 * Only `Para` blocks are eligible; all other kinds are kept as they are, and
 * text is verbatim.
 */
fun buildReplyBlocksV2(text: String): List<ReplyBlock> {
    val blocks = buildReplyBlocks(text)
    val out = ArrayList<ReplyBlock>(blocks.size)
    val toSub = setOf(BlockKind.Spacer, BlockKind.Heading, BlockKind.Sub, BlockKind.Title)
    val afterBody = setOf(BlockKind.Para, BlockKind.Bullet, BlockKind.Numbered)
    for ((i, b) in blocks.withIndex()) {
        val prevOk = i == 0 || blocks[i - 1].kind in toSub
        val nextAfter = blocks.drop(i + 1).firstOrNull { it.kind != BlockKind.Spacer }
        val nextBody = nextAfter != null && nextAfter.kind in afterBody
        out += if (b.kind == BlockKind.Para && prevOk && nextBody && looksLikeSub(b.text))
            ReplyBlock(BlockKind.Sub, b.text) else b
    }
    return out
}

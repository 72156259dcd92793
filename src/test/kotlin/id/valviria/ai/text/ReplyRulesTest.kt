package id.valviria.ai.text

import org.junit.Assert.assertEquals
import org.junit.Test

/** The cleaning, tidying and block rules that ReplyView renders a reply through. */
class ReplyRulesTest {
    /**
     * Runs a raw reply through the streaming cleaner, then the block builder, the same chain the
     * view uses.
     */
    private fun render(raw: String) = buildReplyBlocksV2(cleanStreamingReply(raw))

    /**
     * Tests how a model reply is cleaned, tidied and split into typed blocks. cleanReply and
     * cleanStreamingReply strip markdown, tidyReply fixes punctuation, capitals and repeats, and
     * buildReplyBlocksV2 turns lines into blocks. classifyLine gives the style of a single line.
     */
    @Test
    fun markdownReplyBecomesCleanBlocks() {
        val raw = "**Judul**\n\n* satu\n* dua\n\n1. Pertama: isi\nkalimat.kalimat lain"
        // The bold markers go, * bullets become -, and the numbered line is unchanged.
        assertEquals("Judul\n\n- satu\n- dua\n\n1. Pertama: isi\nkalimat.kalimat lain", cleanReply(raw))
        // A short first line becomes Sub, and blank lines become Spacer. "1. Pertama: isi" splits
        // into the marker 1., the label Pertama: and the text isi. The paragraph gets a capital
        // first letter, but the dot without a space after it is not a sentence break.
        assertEquals(
            listOf(
                ReplyBlock(BlockKind.Sub, "Judul"),
                ReplyBlock(BlockKind.Spacer, ""),
                ReplyBlock(BlockKind.Bullet, "satu", "•"),
                ReplyBlock(BlockKind.Bullet, "dua", "•"),
                ReplyBlock(BlockKind.Spacer, ""),
                ReplyBlock(BlockKind.Numbered, "isi", "1.", "Pertama:"),
                ReplyBlock(BlockKind.Para, "Kalimat.kalimat lain"),
            ),
            render(raw),
        )
    }

    @Test
    fun plainTextIsLeftAsItWas() {
        val plain = "Fotosintesis adalah proses tumbuhan membuat makanan, dengan bantuan cahaya.\n\n" +
            "Hasilnya 1,5 kg gula per hari (kira-kira)... Lihat data.csv untuk rinciannya."
        // Decimal commas, an ellipsis, parentheses and a file name pass through unchanged.
        assertEquals(plain, cleanStreamingReply(plain))
        // Leading and trailing whitespace survive streaming polish, so the next piece joins right.
        assertEquals("\n- satu ", cleanStreamingReply("\n* satu "))
        // The blank line becomes a Spacer between two paragraphs.
        assertEquals(listOf(BlockKind.Para, BlockKind.Spacer, BlockKind.Para), buildReplyBlocksV2(plain).map { it.kind })
    }

    @Test
    fun cleanerDropsMarkdownNoiseAndCollapsesGaps() {
        // Heading hashes and __ markers go, runs of spaces shrink to one, the --- rule and the
        // whitespace-only line drop out, blank runs collapse to one and trailing spaces are
        // trimmed.
        assertEquals(
            "Bagian Satu\n\nIsi dengan spasi ganda.\n\nAkhir",
            cleanReply("## Bagian Satu\n\n\n\nIsi  dengan   spasi __ganda__.\n\n---\n\n  \nAkhir  "),
        )
    }

    @Test
    fun tidyFixesPunctuationAndCapitalsOnly() {
        // A space is added after the comma, ".." becomes ".", and each sentence after . ? or !
        // gets a capital letter.
        assertEquals(
            "Satu, dua. Tiga itu benar. Apa? Ya! Oke.",
            tidyReply("satu,dua.. tiga itu benar. apa? ya! oke."),
        )
        // A sentence the model wrote twice in a row is kept once; an ellipsis stays.
        assertEquals("Ini kalimat yang sama. Lanjut...", tidyReply("Ini kalimat yang sama. Ini kalimat yang sama. Lanjut..."))
    }

    @Test
    fun documentRepliesGetCoverTitleHeadingsAndSubs() {
        val doc = "MAKALAH\nDampak Media Sosial bagi Remaja\n\nBAB I PENDAHULUAN\n\n1.1 Latar Belakang\n" +
            "Media sosial dipakai setiap hari.\n\nKESIMPULAN:\na. Pertama\n- Poin lepas"
        assertEquals(
            listOf(
                ReplyBlock(BlockKind.Cover, "MAKALAH"),
                ReplyBlock(BlockKind.Title, "Dampak Media Sosial bagi Remaja"),
                ReplyBlock(BlockKind.Spacer, ""),
                ReplyBlock(BlockKind.Heading, "BAB I PENDAHULUAN"),
                ReplyBlock(BlockKind.Spacer, ""),
                ReplyBlock(BlockKind.Sub, "1.1 Latar Belakang"),
                ReplyBlock(BlockKind.Para, "Media sosial dipakai setiap hari."),
                ReplyBlock(BlockKind.Spacer, ""),
                ReplyBlock(BlockKind.Heading, "KESIMPULAN"),
                ReplyBlock(BlockKind.Numbered, "Pertama", "a."),
                ReplyBlock(BlockKind.Bullet, "Poin lepas", "•"),
            ),
            buildReplyBlocksV2(doc),
        )
        // Thousands separators and long sentences are body text, not sub-headings.
        assertEquals(LineStyle.Body, classifyLine("2.000 orang hadir di acara itu"))
        // A long first sentence stays a paragraph rather than becoming a Sub.
        assertEquals(
            listOf(BlockKind.Para, BlockKind.Spacer, BlockKind.Para),
            buildReplyBlocksV2("Ini kalimat pembuka yang panjang.\n\nLalu isi.").map { it.kind },
        )
    }
}

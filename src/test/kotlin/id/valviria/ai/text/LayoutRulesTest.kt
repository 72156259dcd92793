/*
 * Tests the text rules behind document writing and layout. These cover the title length check, the
 * fixed sections and the prompts built for each section, word wrapping, pagination by row height,
 * and moving headings off page feet. oneUnitPerChar makes a string's width equal its length, so
 * the wrap cases can be checked by counting characters.
 */
package id.valviria.ai.text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of jobs 5 and 6: the wizard's title check, the document plan, wrapping and pagination. */
class LayoutRulesTest {
    private val oneUnitPerChar: (String) -> Float = { it.length.toFloat() }

    @Test
    fun titleNeedsFifteenCharactersAfterTrimming() {
        assertFalse(isValidDocTitle("Media sosialku"))                 // 14
        assertTrue(isValidDocTitle("Media sosial ku"))                 // 15
        assertFalse(isValidDocTitle("   Media sosialku   \n"))         // 14 once trimmed
        assertFalse(isValidDocTitle(" ".repeat(20)))
    }

    @Test
    fun sectionsLeaveReferencesAndCostsToTheUserAndPromptsCarryThePlan() {
        // In a makalah, the only section with fixed text is the last one, the references list.
        val makalah = buildSections(DocKind.Makalah)
        assertEquals("DAFTAR PUSTAKA", makalah.last().heading)
        assertEquals(listOf("DAFTAR PUSTAKA"), makalah.filter { it.fixedText != null }.map { it.heading })
        val proposal = buildSections(DocKind.Proposal)
        // A proposal has two fixed sections; the one containing Rp is the budget.
        assertEquals(2, proposal.count { it.fixedText != null })
        assertTrue(proposal.single { it.fixedText?.contains("Rp") == true }.heading.contains("ANGGARAN"))

        val plan = DocPlan(DocKind.Proposal, "Bank sampah di sekolah kami", "untuk OSIS", DocLength.Panjang)
        // The prompt for section 1 includes the plan, the section heading and points, the word
        // count for the chosen length, the previous section's tail and the language.
        val prompt = buildSectionPrompt(plan, proposal[1], "…akhir bab satu.")
        listOf("proposal", "\"Bank sampah di sekolah kami\"", "untuk OSIS", proposal[1].heading, proposal[1].points,
            "${DocLength.Panjang.words} kata", "…akhir bab satu.", "bahasa Indonesia").forEach { assertTrue(it, it in prompt) }
        // With an empty previous text, no previous-section label is added.
        assertFalse("Akhir bagian sebelumnya" in buildSectionPrompt(plan.copy(detail = ""), proposal[0], ""))
        assertEquals("Tulis proposal: Bank sampah di sekolah kami\nDeskripsi: untuk OSIS\nPanjang tiap bab: Panjang", docRequestMessage(plan))
    }

    @Test
    fun wrapFillsLinesExactlyAndCutsWordsLongerThanALine() {
        assertEquals(listOf("abcd efgh"), wrapText("abcd efgh", 9f, oneUnitPerChar))           // exact fit
        // 4 + 1 + 4 = 9 fits a width of 9 exactly but not a width of 8.
        assertEquals(listOf("abcd", "efgh"), wrapText("abcd efgh", 8f, oneUnitPerChar))
        // Double spaces and tabs are separators. The 8-character word cdefghij is cut into two
        // 4-character pieces, and "k l" (3) fits in 4.
        assertEquals(listOf("ab", "cdef", "ghij", "k l", "mn"), wrapText("ab  cdefghij k\tl mn", 4f, oneUnitPerChar))
        // Whitespace-only input gives one empty line, not an empty list.
        assertEquals(listOf(""), wrapText("   ", 4f, oneUnitPerChar))
        // Never loops on a glyph wider than the line: one character a line.
        assertEquals(listOf("W", "W"), wrapText("WW", 1f) { it.length * 2f })
    }

    @Test
    fun pagesHoldWholeRowsUpToTheirHeight() {
        // 10 + 10 = 20 fills the page exactly, so the third row starts page two.
        assertEquals(listOf(0..1, 2..2), paginate(listOf(10f, 10f, 10f), 20f))                  // page full at 20
        // 15 + 10 > 20 breaks after row 0; then 10 + 5 + 5 = 20 fits.
        assertEquals(listOf(0..0, 1..3), paginate(listOf(15f, 10f, 5f, 5f), 20f))               // no row split
        // A row taller than the page gets a page of its own.
        assertEquals(listOf(0..0, 1..1, 2..2), paginate(listOf(5f, 30f, 5f), 20f))              // taller than a page
        assertEquals(emptyList<IntRange>(), paginate(emptyList(), 20f))
    }

    @Test
    fun headingsAtTheFootOfAPageMoveToTheNextPage() {
        val heads = setOf(2, 3, 6)
        // Heads 2 and 3 end the first page, so they move to the next page. Head 6 has row 7 after
        // it and stays.
        assertEquals(listOf(0..1, 2..7), avoidOrphanHeads(listOf(0..3, 4..7)) { it in heads })
        // A page made only of heads keeps its first row; a single page is left alone.
        assertEquals(listOf(0..0, 1..4), avoidOrphanHeads(listOf(0..1, 2..4)) { it <= 1 })
        assertEquals(listOf(0..4), avoidOrphanHeads(listOf(0..4)) { true })
    }
}

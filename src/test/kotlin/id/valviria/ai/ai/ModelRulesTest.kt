package id.valviria.ai.ai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 8 rules: RAM fit of the larger model, and which plan opens which download. */
class ModelRulesTest {
    @Test
    fun ramFitThresholdsAreTwoAndAHalfAndOneAndAHalfTimesTheModelsMemory() {
        // E4B needs 3283 MB: Enough from 8207 MB (2.5x, truncated), Tight from 4924 MB (1.5x).
        assertEquals(RamFit.Enough, ramFit(8207, MODEL_E4B))
        assertEquals(RamFit.Tight, ramFit(8206, MODEL_E4B))
        assertEquals(RamFit.Tight, ramFit(4924, MODEL_E4B))
        assertEquals(RamFit.TooSmall, ramFit(4923, MODEL_E4B))
        // The advice shown on the card follows the same fit.
        assertTrue(ramAdvice(6144, MODEL_E4B).contains("pas-pasan"))
        assertTrue(ramAdvice(3072, MODEL_E4B).contains("KURANG"))
    }

    @Test
    fun onlyAMonthlyOrYearlyPlanOpensE2bAndOnlyYearlyOpensE4b() {
        for (plan in listOf(null, "", "free", "Monthly")) {
            assertFalse(modelAllowed(plan, MODEL_ID_E2B))
            assertFalse(modelAllowed(plan, MODEL_E4B.id))
        }
        assertTrue(modelAllowed("monthly", MODEL_ID_E2B))
        assertFalse(modelAllowed("monthly", MODEL_E4B.id))
        assertTrue(modelAllowed("yearly", MODEL_ID_E2B))
        assertTrue(modelAllowed("yearly", MODEL_E4B.id))
        assertFalse(modelAllowed("yearly", "gemma3-1b"))
        assertEquals("paket Tahunan", modelNeeds(MODEL_E4B.id))
        assertEquals("paket Bulanan atau Tahunan", modelNeeds(MODEL_ID_E2B))
    }
}

package id.valviria.ai

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: start, splash, Beranda, bottom navigation, Back, hidden dot. */
@RunWith(RobolectricTestRunner::class)
class StartAndNavigateTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun splashGivesWayToBerandaAndTheNavReachesEveryScreen() {
        rule.waitFor("Halo, saya Valviria")
        rule.onNodeWithText("Model AI belum dipasang. Ketuk untuk memasang").assertIsDisplayed()
        listOf("Beranda", "Chat", "Model", "Paket", "Pengaturan").forEach { rule.onNodeWithText(it).assertIsDisplayed() }

        // Each tab, then Back returns to Beranda (Chat hides the bar).
        for ((tab, shown) in listOf("Model" to "Model AI", "Paket" to "Pilih paket", "Pengaturan" to "Akun", "Chat" to "+ Baru")) {
            rule.onNodeWithText(tab).performClick()
            rule.waitFor(shown)
            back()
            rule.waitFor("Halo, saya Valviria")
        }

        // Five quick taps on the hidden dot at the top centre open Access.
        rule.onRoot().performTouchInput { repeat(5) { click(Offset(centerX, 22.dp.toPx())) } }
        rule.waitFor("Verifikasi akses")
    }
}

package id.valviria.ai

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import id.valviria.ai.ai.EngineProvider
import id.valviria.ai.ui.chat.FileChatStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: chats with a reply are listed newest first in Riwayat, open again, and can be deleted. */
@RunWith(RobolectricTestRunner::class)
class HistoryJobTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(freshEngine).around(rule)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun count(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    private fun waitFor(text: String) = rule.waitUntil(15_000) { count(text) > 0 }

    private fun ask(text: String) {
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("Kirim").performClick()
        waitFor("Salin")      // the reply has finished streaming
    }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun chatsAreListedNewestFirstOpenAgainAndDelete() {
        val model = File(app.cacheDir, "m.litertlm").apply { writeBytes(ByteArray(21 shl 20)) }
        assertTrue(runBlocking { EngineProvider.get(app).installModel({ model.inputStream() }, model.length()) }.isSuccess)
        waitFor("Beranda")
        rule.onNodeWithText("Chat baru").performScrollTo().performClick()
        ask("Apa itu fotosintesis?")
        rule.onNodeWithText("+ Baru").performClick()
        rule.waitUntil(5_000) { count("Salin") == 0 }
        ask("Resep nasi goreng")
        back()
        rule.onNodeWithText("Riwayat").performScrollTo().performClick()
        waitFor("Apa itu fotosintesis?")
        assertTrue(top("Resep nasi goreng") < top("Apa itu fotosintesis?"))

        rule.onNodeWithText("Apa itu fotosintesis?").performClick()
        waitFor("Kata utama: fotosintesis")
        assertEquals(0, count("Resep nasi goreng"))

        back()
        rule.onNodeWithText("Riwayat").performScrollTo().performClick()
        waitFor("Resep nasi goreng")
        rule.onAllNodesWithText("Hapus")[0].performClick()
        rule.onNodeWithText("Yakin hapus?").performClick()
        rule.waitUntil(5_000) { count("Resep nasi goreng") == 0 }
        rule.onNodeWithText("Apa itu fotosintesis?").assertExists()
        assertEquals(listOf("Apa itu fotosintesis?"), runBlocking { FileChatStore(app).list() }.map { it.title })
    }
}

/*
 * Walks through chat history. It creates two chats with a reply each and checks newest-first order
 * in Riwayat by comparing on-screen top positions. It then reopens the older chat, deletes the
 * newer one, and finally checks the file store. The rule chain runs freshEngine before the compose
 * rule starts the activity, so the engine singleton is rebuilt with no model before the app reads
 * it.
 */
package id.valviria.ai

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import id.valviria.ai.ui.chat.FileChatStore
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
    /**
     * Not annotated as a rule itself; it joins through chain below, which fixes its order relative
     * to freshEngine.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(freshEngine).around(rule)

    private fun ask(text: String) {
        // A newly opened chat may take a moment to show its input field, and sending earlier would
        // find no node.
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.send(text)
        rule.waitFor("Salin")      // the reply has finished streaming
    }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun chatsAreListedNewestFirstOpenAgainAndDelete() {
        assertTrue(installTestModel().isSuccess)
        rule.waitFor("Beranda")
        rule.onNodeWithText("Chat baru").performScrollTo().performClick()
        ask("Apa itu fotosintesis?")
        rule.onNodeWithText("+ Baru").performClick()
        // The old reply's Salin must be gone before asking again, or the next wait for Salin would
        // pass at once.
        rule.waitUntil(5_000) { rule.count("Salin") == 0 }
        ask("Resep nasi goreng")
        back()
        rule.onNodeWithText("Riwayat").performScrollTo().performClick()
        rule.waitFor("Apa itu fotosintesis?")
        // A smaller top means higher on screen, so the newer chat is listed first.
        assertTrue(top("Resep nasi goreng") < top("Apa itu fotosintesis?"))

        rule.onNodeWithText("Apa itu fotosintesis?").performClick()
        rule.waitFor("Kata utama: fotosintesis")
        assertEquals(0, rule.count("Resep nasi goreng"))

        back()
        rule.onNodeWithText("Riwayat").performScrollTo().performClick()
        rule.waitFor("Resep nasi goreng")
        // The first Hapus belongs to the top, newest chat, and Yakin hapus? confirms the deletion.
        rule.onAllNodesWithText("Hapus")[0].performClick()
        rule.onNodeWithText("Yakin hapus?").performClick()
        rule.waitUntil(5_000) { rule.count("Resep nasi goreng") == 0 }
        rule.onNodeWithText("Apa itu fotosintesis?").assertExists()
        assertEquals(listOf("Apa itu fotosintesis?"), runBlocking { FileChatStore(app).list() }.map { it.title })
    }
}

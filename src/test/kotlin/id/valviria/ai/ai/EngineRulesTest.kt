/*
 * Checks ContextGuardEngine's handling of context overflow, plus ChatViewModel's send, stop,
 * trimming and error rules, against a scripted engine. Scripted replays one event list per
 * generate call, in call order, and records each history it receives. It can also hang until
 * cancelled, imitating a reply that is still streaming. The main dispatcher is swapped for an
 * unconfined test dispatcher around each test, so view model work runs eagerly and state can be
 * read right after send.
 */
package id.valviria.ai.ai

import id.valviria.ai.ai.GenerationEvent.Completed
import id.valviria.ai.ai.GenerationEvent.Error
import id.valviria.ai.ai.GenerationEvent.Token
import id.valviria.ai.ui.chat.ChatMessage
import id.valviria.ai.ui.chat.ChatViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ContextGuardEngine's retry rules, and how ChatViewModel stops, trims and reports a reply. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    /** Answers the n-th generate call with the n-th script; a script may end by hanging. */
    private class Scripted(vararg val scripts: List<GenerationEvent>, val hang: Boolean = false) : InferenceEngine {
        /**
         * One entry per generate call, so its size is both the call count and the index of the
         * script to play.
         */
        val seen = mutableListOf<List<ChatTurn>>()
        override val status = MutableStateFlow<EngineStatus>(EngineStatus.Ready)
        override fun generate(history: List<ChatTurn>): Flow<GenerationEvent> = flow {
            seen += history
            // A call beyond the scripts given throws an index error, so an unexpected extra retry
            // fails the test.
            scripts[seen.size - 1].forEach { emit(it) }
            // awaitCancellation keeps the flow open until its collector is cancelled.
            if (hang) awaitCancellation()
        }
    }

    private val latest = ChatTurn(ChatRole.User, "Pertanyaan baru")
    /**
     * Three turns, so that keeping only the latest is a real change to the history.
     */
    private val history = listOf(ChatTurn(ChatRole.User, "Dokumen panjang"), ChatTurn(ChatRole.Assistant, "Ringkasan"), latest)
    /**
     * Error text reporting the prompt length beyond the remaining capacity. The tests expect
     * ContextGuardEngine to treat it as overflow.
     */
    private val overflow = Error("Prefill input length 9000 exceeds remaining capacity 4096")

    @Before fun mainDispatcher() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @After fun resetMainDispatcher() = Dispatchers.resetMain()

    @Test
    fun contextOverflowIsRetriedOnceWithTheLatestTurnElseReportedAsFull() = runBlocking {
        // Overflow before any token: one retry with only the latest user turn, the note first.
        val retry = Scripted(listOf(overflow), listOf(Token("Jawab"), Completed))
        // The first Error is swallowed, and CONTEXT_NOTE is emitted as a token before the retry's
        // own tokens.
        assertEquals(listOf(Token(CONTEXT_NOTE), Token("Jawab"), Completed), ContextGuardEngine(retry).generate(history).toList())
        // The first call saw the full history and the retry only the latest turn.
        assertEquals(listOf(history, listOf(latest)), retry.seen)

        // Tokens already shown, or nothing to drop: no retry, one context-full error.
        val partial = Scripted(listOf(Token("Se"), overflow))
        assertEquals(listOf(Token("Se"), Error(CONTEXT_FULL_MESSAGE)), ContextGuardEngine(partial).generate(history).toList())
        val single = Scripted(listOf(overflow))
        assertEquals(listOf(Error(CONTEXT_FULL_MESSAGE)), ContextGuardEngine(single).generate(listOf(latest)).toList())
        // Neither case retried: each engine was called exactly once.
        assertEquals(listOf(1, 1), listOf(partial.seen.size, single.seen.size))

        // The retry overflows as well: context full. Other errors pass through untouched.
        val twice = Scripted(listOf(overflow), listOf(overflow))
        assertEquals(listOf(Error(CONTEXT_FULL_MESSAGE)), ContextGuardEngine(twice).generate(history).toList())
        val broken = Scripted(listOf(Error("Mesin rusak")))
        assertEquals(listOf(Error("Mesin rusak")), ContextGuardEngine(broken).generate(history).toList())
    }

    @Test
    fun runawayRepliesAreCutWithTheMatchingNotice() {
        // One sentence followed by forty copies of the same phrase.
        val loop = Scripted(listOf(Token("Fotosintesis memakai cahaya. ")) + List(40) { Token("lagi dan lagi ") } + Completed)
        val looping = ChatViewModel(loop).apply { send("Jelaskan fotosintesis") }.state.value
        // The reply is cut back to the sentence before the repetition, with the trailing space
        // trimmed. The notice arrives as a separate message, and its generated id is copied from
        // the actual message so only kind and text are compared.
        assertEquals("Fotosintesis memakai cahaya.", looping.messages[1].text)
        assertEquals(ChatMessage(looping.messages[2].id, ChatMessage.Kind.Notice, NOTICE_REPEAT), looping.messages[2])
        assertFalse(looping.isGenerating)

        // 400 distinct tokens, so the reply is long without repeating.
        val ramble = Scripted(List(400) { Token("kata$it ") } + Completed)
        val long = ChatViewModel(ramble).apply { send("Tulis panjang") }.state.value
        // The reply is capped at MAX_REPLY_CHARS, its first letter is capitalised (kata0 becomes
        // Kata0), and the too-long notice follows it.
        assertTrue(long.messages[1].text.length <= MAX_REPLY_CHARS)
        assertTrue(long.messages[1].text.startsWith("Kata0 kata1"))
        assertEquals(NOTICE_TOO_LONG, long.messages[2].text)
    }

    @Test
    fun stopKeepsThePartialReplyAndBlankOrBusySendsAreIgnored() {
        val engine = Scripted(listOf(Token("Sebagian jawaban")), hang = true)
        val vm = ChatViewModel(engine)
        // A blank message adds nothing.
        vm.send("   ")
        assertTrue(vm.state.value.messages.isEmpty())
        vm.send("Halo")
        assertTrue(vm.state.value.isGenerating)
        // Ignored while the first reply is still streaming; engine.seen staying at one checks this
        // below.
        vm.send("Pesan kedua")      // one turn at a time
        // Stopping cancels the hanging flow but keeps the text that had already arrived.
        vm.stopGeneration()
        val s = vm.state.value
        assertFalse(s.isGenerating)
        assertEquals(listOf("Halo", "Sebagian jawaban"), s.messages.map { it.text })
        assertEquals(1, engine.seen.size)

        // An engine error removes the empty placeholder and says why.
        val failing = ChatViewModel(Scripted(listOf(Error("Model belum dimuat.")))).apply { send("Halo") }
        // The engine's error text follows the Jawaban terhenti prefix, and no empty assistant
        // message remains.
        assertEquals(listOf("Halo", "Jawaban terhenti: Model belum dimuat."), failing.state.value.messages.map { it.text })
    }
}

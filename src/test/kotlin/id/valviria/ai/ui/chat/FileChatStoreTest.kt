/*
 * Runs FileChatStore against real files under the Robolectric app's files directory. It checks
 * that repeated saves leave one <id>.json without Notice messages, and that list orders chats
 * newest first while skipping leftover .tmp files and files that do not parse.
 */
package id.valviria.ai.ui.chat

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7 rules: how saved chats are written, listed and read back. */
@RunWith(RobolectricTestRunner::class)
class FileChatStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = FileChatStore(context)
    private val dir = File(context.filesDir, "chats")

    /**
     * Message ids are the position in the argument list, so chat(A, B) gives ids 0 and 1.
     */
    private fun chat(vararg lines: Pair<ChatMessage.Kind, String>) =
        lines.mapIndexed { i, (kind, text) -> ChatMessage(i.toLong(), kind, text) }

    @Test
    fun savesGoThroughATempFileAndNoticesAreNotStored() = runBlocking {
        store.save(1L, "Halo", chat(ChatMessage.Kind.User to "Halo", ChatMessage.Kind.Notice to "Model belum dipasang"))
        store.save(1L, "Halo", chat(ChatMessage.Kind.User to "Halo", ChatMessage.Kind.Notice to "x", ChatMessage.Kind.Assistant to "Hai"))
        // Two saves of id 1 must leave only 1.json, with no temporary file beside it.
        assertEquals(listOf("1.json"), dir.list()!!.sorted())
        assertEquals(
            listOf(ChatMessage.Kind.User to "Halo", ChatMessage.Kind.Assistant to "Hai"),
            store.load(1L)!!.map { it.kind to it.text },
        )
        store.delete(1L)
        assertNull(store.load(1L))
        assertTrue(store.list().isEmpty())
    }

    @Test
    fun listIsNewestFirstAndSkipsUnreadableAndLeftoverFiles() = runBlocking {
        store.save(10L, "Pertama", chat(ChatMessage.Kind.User to "a", ChatMessage.Kind.Assistant to "b"))
        // Gives the two saves different timestamps, so chat 20 is the newer one.
        Thread.sleep(5)
        store.save(20L, "Kedua", chat(ChatMessage.Kind.User to "c", ChatMessage.Kind.Assistant to "d"))
        File(dir, "30.json").writeText("{ rusak")
        File(dir, "40.json.tmp").writeText(File(dir, "10.json").readText().replace("Pertama", "Sisa"))
        File(dir, "50.json").writeText("""{"id":50,"title":"Aneh","updatedAt":1,"messages":[{"k":"Robot","t":"?"}]}""")
        // Aneh is expected last even though its file was written last, since its stored updatedAt
        // is 1; it is listed despite its unknown kind.
        assertEquals(listOf("Kedua", "Pertama", "Aneh"), store.list().map { it.title })
        // A file that does not parse, or holds an unknown kind, loads as null instead of throwing.
        assertNull(store.load(30L))
        assertNull(store.load(50L))
    }
}

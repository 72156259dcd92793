package id.valviria.ai

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import id.valviria.ai.ai.EngineProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule

/** Helpers the job tests share: the app under test, finding text on screen, and a model to chat with. */
val app: Application get() = ApplicationProvider.getApplicationContext()

/** Drops the process-wide engine so this test's app builds its own, with no model installed. */
val freshEngine = TestRule { base, _ ->
    EngineProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    base
}

/** How many nodes show [text] (as a substring). */
fun ComposeTestRule.count(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

/** Waits until some node shows [text] (as a substring); the default is the longest any job test needs. */
fun ComposeTestRule.waitFor(text: String, timeoutMillis: Long = 30_000) = waitUntil(timeoutMillis) { count(text) > 0 }

/** Types [text] into the chat's message field and taps Kirim. */
fun ComposeTestRule.send(text: String) {
    onNode(hasSetTextAction()).performTextInput(text)
    onNodeWithText("Kirim").performClick()
}

/**
 * Installs a 21 MiB model file as the Model screen does; the engine loads it on the stand-in runtime.
 * With [afresh] the engine, a process-wide singleton, first drops whatever model an earlier test left.
 */
fun installTestModel(afresh: Boolean = false): Result<Unit> {
    val engine = EngineProvider.get(app)
    val model = File(app.cacheDir, "picked.litertlm").apply { writeBytes(ByteArray(21 shl 20) { (it % 251).toByte() }) }
    return runBlocking {
        if (afresh) engine.removeModel()
        engine.installModel({ model.inputStream() }, model.length())
    }
}

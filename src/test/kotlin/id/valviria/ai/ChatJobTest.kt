package id.valviria.ai

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import id.valviria.ai.ai.EngineProvider
import id.valviria.ai.service.KeepAliveService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 2 (chat with the on-device model) and the keep-alive half of job 13. */
@RunWith(RobolectricTestRunner::class)
class ChatJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // Later tests in this JVM share the engine singleton: leave it without a model.
    @After
    fun removeModel() = runBlocking { EngineProvider.get(app).removeModel() }

    @Test
    fun chatSaysWhenNoModelThenStreamsAReplyFromTheInstalledModel() {
        // The engine is a process-wide singleton: start from no model whatever ran before.
        runBlocking { EngineProvider.get(app).removeModel() }
        rule.waitFor("Beranda")
        rule.onNodeWithText("Chat").performClick()
        rule.waitFor("Model: Belum dipasang")

        rule.send("Halo")
        rule.waitFor("Model AI belum dipasang di HP ini")
        rule.onNodeWithText("Halo").assertExists()
        rule.onNodeWithText("Kirim").performClick()      // blank input: nothing is added
        rule.waitForIdle()
        assertEquals(1, rule.count("Model AI belum dipasang"))

        rule.onNodeWithText("+ Baru").performClick()
        rule.waitFor("Belajar")
        assertEquals(0, rule.count("Model AI belum dipasang"))

        // Install a model file as the Model screen does; the engine loads it on the stand-in runtime.
        assertTrue(installTestModel().isSuccess)
        rule.waitFor("Siap membantu Anda")
        while (shadowOf(app).nextStartedService != null) Unit

        rule.send("Jelaskan fotosintesis")
        rule.waitFor("Kata utama: jelaskan, fotosintesis")
        rule.waitFor("Salin")      // actions show once the reply has finished streaming
        rule.onNodeWithText("Kirim").assertExists()

        // While the reply streamed the keep-alive service ran with its label, and stopped after.
        val started = shadowOf(app).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component?.className)
        assertEquals("AI sedang menjawab…", started.getStringExtra("label"))
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun keepAliveServiceRunsInTheForegroundWithItsLabel() {
        KeepAliveService.set(app, true, "Model AI sedang diunduh/dipasang…")
        val intent: Intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(KeepAliveService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Model AI sedang diunduh/dipasang…", shadowOf(notification).contentText)
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached)

        KeepAliveService.set(app, false, "")
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}

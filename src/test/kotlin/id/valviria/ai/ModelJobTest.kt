package id.valviria.ai

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import id.valviria.ai.ai.EngineProvider
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Drops the process-wide engine so this test's app builds its own, with no model installed. */
val freshEngine = TestRule { base, _ ->
    EngineProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    base
}

/** Job 8: install a picked model file on the Model screen, refuse a too-small one, remove it. */
@RunWith(RobolectricTestRunner::class)
class ModelJobTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(freshEngine).around(rule)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun count(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    private fun waitFor(text: String) = rule.waitUntil(15_000) { count(text) > 0 }

    /** Taps "Pilih berkas model" and answers the system picker with [file]. */
    private fun pick(file: File) {
        rule.onNodeWithText("Pilih berkas model").performScrollTo().performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun pickedFileInstallsWithProgressSmallFileIsRefusedAndRemovalUninstalls() {
        waitFor("Beranda")
        rule.onNodeWithText("Model").performClick()
        waitFor("Status: Belum dipasang")
        listOf("Gemma 4 E2B (terkunci)", "Gemma 4 E4B (terkunci)", "Cara memasang").forEach { assertEquals(it, 1, count(it)) }

        pick(File(app.cacheDir, "catatan.txt").apply { writeBytes(ByteArray(1024)) })
        waitFor("Gagal memasang model: Berkas terlalu kecil")
        rule.onNodeWithText("Status: Belum dipasang").assertExists()
        rule.onNodeWithText("Tutup").performClick()
        rule.waitUntil(5_000) { count("Berkas terlalu kecil") == 0 }

        // A named pipe holds the copy half way until the Installing status has been seen.
        val pipe = File(app.cacheDir, "gemma.litertlm")
        assertEquals(0, ProcessBuilder("mkfifo", pipe.path).start().waitFor())
        val halfWay = CountDownLatch(1)
        Thread {
            pipe.outputStream().use { out ->
                val mib = ByteArray(1 shl 20) { (it % 251).toByte() }
                out.write(mib)
                halfWay.await()
                repeat(20) { out.write(mib) }
            }
        }.apply { isDaemon = true }.start()
        pick(pipe)
        waitFor("Status: Sedang dipasang")
        halfWay.countDown()
        waitFor("Status: Siap digunakan")
        waitFor("Model terpasang dan dimuat.")

        rule.onNodeWithText("Beranda").performClick()
        waitFor("Model AI Lokal  •  Siap Digunakan")
        rule.onNodeWithText("Model").performClick()
        rule.onNodeWithText("Hapus model dari HP").performScrollTo().performClick()
        waitFor("Status: Belum dipasang")
        waitFor("Model dihapus dari HP.")
    }
}

/*
 * Takes the Model screen through a refused install, a full install and a removal, answering the
 * system file picker through the Robolectric activity shadow. A named pipe fed by a background
 * thread holds the copy part way through. This lets the transient installing status be seen before
 * the rest of the data is written. freshEngine runs before the activity starts, so the screen
 * first reports no model.
 */
package id.valviria.ai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 8: install a picked model file on the Model screen, refuse a too-small one, remove it. */
@RunWith(RobolectricTestRunner::class)
class ModelJobTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(freshEngine).around(rule)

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
        rule.waitFor("Beranda")
        rule.onNodeWithText("Model").performClick()
        rule.waitFor("Status: Belum dipasang")
        // Each label must appear exactly once, and the message argument names the label that
        // failed.
        listOf("Gemma 4 E2B (terkunci)", "Gemma 4 E4B (terkunci)", "Cara memasang").forEach { assertEquals(it, 1, rule.count(it)) }

        // A 1 KiB file must fail with an error dialog, while the status stays uninstalled.
        pick(File(app.cacheDir, "catatan.txt").apply { writeBytes(ByteArray(1024)) })
        rule.waitFor("Gagal memasang model: Berkas terlalu kecil")
        rule.onNodeWithText("Status: Belum dipasang").assertExists()
        rule.onNodeWithText("Tutup").performClick()
        // The dialog must be gone before the next pick, or its text would still match.
        rule.waitUntil(5_000) { rule.count("Berkas terlalu kecil") == 0 }

        // A named pipe holds the copy half way until the Installing status has been seen.
        val pipe = File(app.cacheDir, "gemma.litertlm")
        // mkfifo must exit with 0, which needs the command on the host. Reads from the pipe block
        // until the writer thread supplies data.
        assertEquals(0, ProcessBuilder("mkfifo", pipe.path).start().waitFor())
        val halfWay = CountDownLatch(1)
        // The writer sends 1 MiB, waits on the latch, then writes 20 more, 21 MiB in all. It runs
        // as a daemon, so a blocked write cannot keep the JVM alive.
        Thread {
            pipe.outputStream().use { out ->
                val mib = ByteArray(1 shl 20) { (it % 251).toByte() }
                out.write(mib)
                halfWay.await()
                repeat(20) { out.write(mib) }
            }
        }.apply { isDaemon = true }.start()
        pick(pipe)
        // The copy cannot finish before countDown, so the installing status is always observable
        // here.
        rule.waitFor("Status: Sedang dipasang")
        halfWay.countDown()
        rule.waitFor("Status: Siap digunakan")
        rule.waitFor("Model terpasang dan dimuat.")

        rule.onNodeWithText("Beranda").performClick()
        // The Beranda status line must also reflect the installed model.
        rule.waitFor("Model AI Lokal  •  Siap Digunakan")
        rule.onNodeWithText("Model").performClick()
        rule.onNodeWithText("Hapus model dari HP").performScrollTo().performClick()
        rule.waitFor("Status: Belum dipasang")
        rule.waitFor("Model dihapus dari HP.")
    }
}

/*
 * Attaches files through the chat composer: a workbook picked through the document picker, and a
 * photo taken through the camera intent. Each attachment is followed by a prompt whose reply shows
 * the engine read it. Before every test, setup clears FileProvider's static root cache, installs a
 * fresh model and opens Chat. pick opens the composer menu, taps an entry and returns the launched
 * intent, which the test answers through the Robolectric activity shadow. zip builds archives in
 * memory.
 */
package id.valviria.ai

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 3 and 4: a document and a camera photo attached through the chat's "+ komposer" menu. */
@RunWith(RobolectricTestRunner::class)
class DocumentJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun installModelAndOpenChat() {
        // FileProvider caches its roots statically; each Robolectric test has a new data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        check(installTestModel(afresh = true).isSuccess)      // the engine is a process-wide singleton
        rule.waitFor("Beranda")
        rule.onNodeWithText("Chat").performClick()
        rule.waitFor("Siap membantu Anda")
    }

    /** Opens the composer menu, picks [entry] and returns the activity the app started for a result. */
    private fun pick(entry: String): Intent {
        rule.onNodeWithText("komposer", substring = true).performClick()
        rule.onNodeWithText(entry).performClick()
        rule.waitForIdle()
        // Takes the next recorded startActivityForResult, so the caller can both check its action
        // and answer it.
        return shadowOf(rule.activity).nextStartedActivityForResult.intent
    }

    @Test
    fun pickedWorkbookReachesTheModelWhileTheBubbleShowsItsName() {
        // Wraps row XML in a minimal worksheet element.
        val sheet = { rows: String -> "<worksheet><sheetData>$rows</sheetData></worksheet>" }
        // The relationships file maps each sheet name to its XML, and cells with t="s" hold
        // indexes into sharedStrings. So sheet1's six rows all name Semangka (index 0), and
        // sheet2's single row names Jeruk (index 1).
        val xlsx = zip(
            "xl/workbook.xml" to "<workbook><sheets><sheet name=\"Buah\" r:id=\"rId1\"/><sheet name=\"Stok\" r:id=\"rId2\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/>" +
                "<Relationship Id=\"rId2\" Target=\"worksheets/sheet2.xml\"/></Relationships>",
            "xl/sharedStrings.xml" to "<sst><si><t>Semangka</t></si><si><t>Jeruk</t></si></sst>",
            "xl/worksheets/sheet1.xml" to sheet((1..6).joinToString("") { "<row><c t=\"s\"><v>0</v></c><c><v>$it</v></c></row>" }),
            "xl/worksheets/sheet2.xml" to sheet("<row><c t=\"s\"><v>1</v></c><c><v>40</v></c></row>"),
        )
        val file = File(app.cacheDir, "camera/penjualan.xlsx").apply { parentFile!!.mkdirs(); writeBytes(xlsx) }
        val opened = pick("Unggah (segera)")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, opened.action)
        // The picked file is handed over as a FileProvider content Uri rather than a plain file
        // path.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
        shadowOf(rule.activity).receiveResult(opened, Activity.RESULT_OK, Intent().setData(uri))
        // This hint appears once the attachment has been taken in.
        rule.waitFor("Tulis perintah Anda untuk dokumen ini")
        rule.onNodeWithText("penjualan.xlsx").assertExists()

        rule.send("ringkas")
        // The user bubble shows the paperclip and file name above the typed prompt.
        rule.waitFor("📎 penjualan.xlsx\nringkas")
        // The stand-in model answers with the words its turn held most: the sheet's, not the bubble's.
        rule.waitFor("Kata utama: semangka")
        // Salin shows only after the reply has finished.
        rule.waitFor("Salin")
    }

    @Test
    fun cameraPhotoIsScaledToAJpegThatTheEngineReads() {
        val capture = pick("Kamera (segera)")
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The capture request must carry an EXTRA_OUTPUT Uri. No camera app runs, so the test
        // writes the photo there itself.
        val out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // A 4000 x 3000 solid-colour photo. The expected 768 x 576 keeps the same 4:3 ratio
        // (4000/3000 = 768/576).
        val photo = Bitmap.createBitmap(4000, 3000, Bitmap.Config.RGB_565).apply { eraseColor(Color.rgb(30, 120, 200)) }
        app.contentResolver.openOutputStream(out)!!.use { photo.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        // The result carries no data intent, so the app must read the photo from the Uri it
        // supplied.
        shadowOf(rule.activity).receiveResult(capture, Activity.RESULT_OK, null)
        rule.waitFor("Eksperimen: tulis pertanyaan tentang gambar")
        rule.onNodeWithText("foto_", substring = true).assertExists()

        rule.send("jelaskan gambar ini")
        rule.waitFor("jelaskan gambar ini")
        // The engine received the saved file: the stand-in reports the decoded JPEG's size.
        rule.waitFor("768 x 576 piksel")
        // Exactly one file was saved under cache/images, and it must start with the JPEG start
        // marker bytes FF D8.
        val saved = File(app.cacheDir, "images").listFiles()!!.single()
        assertTrue(saved.readBytes().take(2) == listOf(0xFF.toByte(), 0xD8.toByte()))
    }

    /**
     * Each pair becomes one entry whose content is the string's bytes. use closes the
     * ZipOutputStream so the archive is complete before its bytes are taken.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
    }.toByteArray()
}

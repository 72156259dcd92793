/*
 * Drives the whole app through MainActivity under Robolectric against a StubServer started on port
 * 0 for each test instance, then stopped after each test. Tests find screens by their visible text
 * and wait for text to appear. They check results both in the UI and through LicenseStore,
 * ServerSettings and AutoLicense. The tests cover plan purchase through registration with a
 * refused licence and logout, the free-plan profile, and operator price editing, including a
 * logout while a save is still pending.
 */
package id.valviria.ai

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import id.valviria.ai.license.AutoLicense
import id.valviria.ai.license.LicenseStore
import id.valviria.ai.net.ServerSettings
import id.valviria.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 9 to 13a through the app, against the stub server on a free local port. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The stub receives operator credentials and plan prices. The test asserts 15000 and 150000 as
     * Rp15.000 and Rp150.000, and the third test logs in with the same operator email and
     * password.
     */
    private val stub = StubServer(0, "op@valviria.test", "Operator12345", mapOf("monthly" to 15000L, "yearly" to 150000L)).start()

    @After
    fun stop() = stub.stop()

    /**
     * Scrolling first lets the click reach buttons that start below the visible area.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Matches editable fields by label text. The index picks among several matches.
     */
    private fun field(label: String, index: Int = 0): SemanticsNodeInteraction =
        rule.onAllNodes(hasSetTextAction() and hasText(label))[index]

    @Test
    fun plansThenRegisterPaysByQrisLicenceIsRefusedAndLogoutReturnsToLogin() {
        // The stub's base URL is written to ServerSettings before any network screen is opened, so
        // the app talks to this test's stub.
        ServerSettings(rule.activity).url = stub.baseUrl
        rule.waitFor("Beranda")
        rule.onNodeWithText("Paket").performClick()
        rule.waitFor("Rp15.000")
        rule.waitFor("Rp150.000")

        tap("Pilih Bulanan dan bayar")
        rule.waitFor("pembayaran paket Bulanan langsung dimulai")
        tap("Daftar akun baru")
        field("Email").performTextInput("nina@valviria.test")
        field("Kata sandi").performTextInput("Abcdefghijk1")
        field("Ulangi kata sandi").performTextInput("Abcdefghijk1")
        tap("Daftar")

        rule.waitFor("nina@valviria.test")
        rule.waitFor("Paket Gratis")
        rule.waitFor("Total Rp15.000")
        rule.waitFor("Menunggu pembayaran")

        tap("Ambil / perbarui lisensi")
        // The stub refuses a licence for a payment that is still pending, so the UI reports it and
        // nothing is stored.
        rule.waitFor("Lisensi tidak diterbitkan")
        assertNull(LicenseStore(rule.activity).license)
        // The start-up refresh takes the same path with the kept session: refused, nothing stored.
        assertFalse(runBlocking { AutoLicense.refresh(rule.activity) })
        assertNull(LicenseStore(rule.activity).license)

        tap("Keluar")
        rule.waitFor("Sudah keluar.")
        rule.onNodeWithText("Masuk").assertExists()
    }

    @Test
    fun profileShowsTheFreePlanAndOpensAccount() {
        rule.waitFor("Beranda")
        // The profile entry is found by its single-letter text P.
        rule.onNodeWithText("P").performClick()
        rule.waitFor("Paket Gratis")
        rule.onNodeWithText("Belum ada lisensi di perangkat ini.").assertExists()
        tap("Akun dan lisensi")
        rule.waitFor("Belum punya akun?")
    }

    @Test
    fun accessOperatorSavesANewPriceAndRefusesABadOne() {
        rule.waitFor("Beranda")
        // Five taps at the horizontal centre, 22dp from the top, open the operator access screen.
        rule.onRoot().performTouchInput { repeat(5) { click(Offset(centerX, 22.dp.toPx())) } }
        rule.waitFor("Verifikasi akses")
        field("Bisa operator NAT (host:port:pin) maupun relay").performTextInput(stub.baseUrl)
        field("Email").performTextInput("op@valviria.test")
        field("Kata sandi").performTextInput("Operator12345")
        tap("Masuk")
        rule.waitFor("Atur harga paket")
        rule.waitFor("Harga sekarang: Rp15.000")

        // A decimal with a comma is rejected on input: a hint appears and the save button stays
        // disabled without any request.
        field("Harga baru (Rp)").performTextInput("15,5")
        rule.onNodeWithText("Isi angka bulat, mis. 15000").assertExists()
        rule.onNodeWithText("Simpan harga Bulanan").assertIsNotEnabled()
        field("Harga baru (Rp)").performTextClearance()
        field("Harga baru (Rp)").performTextInput("25000")
        tap("Simpan harga Bulanan")
        rule.waitFor("Bulanan: harga disimpan (Rp25.000).")
        rule.waitFor("Harga sekarang: Rp25.000")
        // The operator login used stub.baseUrl as the address, and the saved server URL is
        // expected to equal it afterwards.
        assertEquals(stub.baseUrl, ServerSettings(rule.activity).url)

        // Logging out while a save is still waiting on the server: the save finishes and says so.
        synchronized(stub) {
            tap("Simpan harga Bulanan")
            tap("Keluar")
            rule.waitFor("Verifikasi akses")
        }
        // This is checked after the synchronized block ends, so the pending save can complete and
        // report after logout.
        rule.waitFor("Bulanan: harga disimpan (Rp25.000).")
        tap("Kembali")
        rule.waitFor("Beranda")
        rule.onNodeWithText("Paket").performClick()
        // The new price, 25000, shows on the plans screen as Rp25.000, confirming that the stub
        // kept it.
        rule.waitFor("Rp25.000")
    }
}

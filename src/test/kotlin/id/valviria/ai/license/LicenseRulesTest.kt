/*
 * Tests verification, parsing, time evaluation and wording of licence tokens. Each test signs its
 * own payload with a fresh P-256 key and builds a token as MSK1, the payload and the signature,
 * each encoded with unpadded URL-safe base64. It then hands verifyLicense the base64 public key.
 * The later tests call parseLicensePayload, evaluateLicense and describeLicense directly, without
 * any signing.
 */
package id.valviria.ai.license

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LicenseRulesTest {
    /**
     * Newline-separated key=value lines. The empty item in feat=a,,b is expected to be dropped,
     * giving ["a", "b"].
     */
    private val payloadText = "v=1\njti=j1\nsub=u1\nplan=monthly\nfeat=a,,b\niat=1000\nexp=2000\ngrace=3\ndev=d1"

    /**
     * Every call makes a new, unrelated key pair, so keys() used twice gives a wrong-key case.
     */
    private fun keys(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    private fun sign(keys: KeyPair, payload: String): String {
        val bytes = payload.toByteArray()
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(keys.private); update(bytes) }.sign()
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return "MSK1.${b64.encodeToString(bytes)}.${b64.encodeToString(sig)}"
    }

    /**
     * Standard (not URL-safe) base64 of the X.509 encoding of the public key.
     */
    private fun pub(keys: KeyPair) = Base64.getEncoder().encodeToString(keys.public.encoded)

    @Test
    fun onlyACanonicalTokenSignedByTheGivenKeyVerifies() {
        val k = keys()
        val token = sign(k, payloadText)
        val p = verifyLicense(token, pub(k))!!
        assertEquals(LicensePayload("j1", "u1", "monthly", listOf("a", "b"), 1000, 2000, 3, "d1"), p)

        // The bundled key does not accept a token this test made.
        assertNull(verifyLicense(token, LICENSE_PUBLIC_KEY_BASE64))
        assertNull(verifyLicense(token, pub(keys())))
        val (_, body, sig) = token.split(".")
        // The plan is changed to yearly but the old signature is kept, so the signature no longer
        // matches the payload.
        val otherBody = Base64.getUrlEncoder().withoutPadding().encodeToString(payloadText.replace("monthly", "yearly").toByteArray())
        assertNull(verifyLicense("MSK1.$otherBody.$sig", pub(k)))
        // These must all fail: a wrong prefix, '=' padding on the signature, and a token with no
        // signature part.
        assertNull(verifyLicense("MSK2.$body.$sig", pub(k)))
        assertNull(verifyLicense("MSK1.$body.$sig=", pub(k)))
        assertNull(verifyLicense("MSK1.$body", pub(k)))
        // A correctly signed payload that is not a valid licence is still refused.
        assertNull(verifyLicense(sign(k, payloadText.replace("v=1", "v=2")), pub(k)))
    }

    @Test
    fun payloadNeedsEveryFieldAndPlainDigits() {
        // Each must parse to null: a trailing newline, exp not after iat, a missing grace, an
        // empty dev, a signed number, a 13-digit number and an empty key. The input is the assert
        // message, so a failure names its case.
        listOf(
            "$payloadText\n",
            payloadText.replace("exp=2000", "exp=1000"),
            payloadText.replace("\ngrace=3", ""),
            payloadText.replace("dev=d1", "dev="),
            payloadText.replace("iat=1000", "iat=+1000"),
            payloadText.replace("iat=1000", "iat=1000000000000"),
            payloadText.replace("sub=u1", "=u1"),
        ).forEach { assertNull(it, parseLicensePayload(it)) }
        // An empty feat gives an empty list rather than a failure.
        assertEquals(emptyList<String>(), parseLicensePayload(payloadText.replace("feat=a,,b", "feat="))!!.features)
        // A repeated key is accepted, and the later value wins.
        assertEquals("u2", parseLicensePayload("$payloadText\nsub=u2")!!.sub)
    }

    @Test
    fun evaluationGoesActiveGraceExpiredAndRefusesABackwardClock() {
        val p = parseLicensePayload(payloadText)!!
        // Grace is counted in days: 2000 + 3 × 86400 = 261200.
        val graceEnd = 2000 + 3 * 86400L
        assertEquals(LicenseEvaluation(LicenseState.Active, listOf("a", "b"), graceEnd), evaluateLicense(p, 1999))
        // The boundaries are exclusive: at exp exactly the state is Grace, and at graceEnd it is
        // Expired with the features cleared.
        assertEquals(LicenseState.Grace, evaluateLicense(p, 2000).state)
        assertEquals(LicenseEvaluation(LicenseState.Expired, emptyList(), graceEnd), evaluateLicense(p, graceEnd))
        // A clock 300 s behind lastSeenSec passes, but 1499 (301 s behind 1800) is refused.
        // Likewise 699 is 301 s before iat=1000.
        assertEquals(LicenseState.Active, evaluateLicense(p, 1500, lastSeenSec = 1800).state)
        assertEquals(LicenseEvaluation(LicenseState.ClockInvalid, emptyList(), graceEnd), evaluateLicense(p, 1499, 1800))
        assertEquals(LicenseState.ClockInvalid, evaluateLicense(p, 699).state)
    }

    @Test
    fun descriptionsNameThePlanAndRoundDaysUp() {
        // The third and fourth arguments act as end and now. 1001 − 1000 = 1 s rounds up to 1 day,
        // 86401 s gives 2 days, and a negative gap shows 0.
        val active = LicenseEvaluation(LicenseState.Active, emptyList(), 0)
        assertEquals("Paket Bulanan aktif, berakhir 1 hari lagi.", describeLicense("monthly", active, 1001, 1000))
        assertEquals("Paket Tahunan aktif, berakhir 2 hari lagi.", describeLicense("yearly", active, 86401, 0))
        // Only monthly and yearly get Indonesian names; any other plan string is shown as given.
        assertEquals("Paket pro aktif, berakhir 0 hari lagi.", describeLicense("pro", active, 10, 20))
        assertEquals(
            "Paket Bulanan sudah berakhir. Masa tenggang offline tersisa 3 hari; perpanjang sebelum itu.",
            describeLicense("monthly", LicenseEvaluation(LicenseState.Grace, emptyList(), 3 * 86400L), 0, 1),
        )
        assertEquals(
            "Paket Tahunan sudah berakhir. Aplikasi kembali ke paket Gratis.",
            describeLicense("yearly", LicenseEvaluation(LicenseState.Expired, emptyList(), 0), 0, 1),
        )
        assertEquals(
            "Tanggal dan jam HP tidak wajar. Perbaiki pengaturan tanggal dan jam, lalu buka lagi.",
            describeLicense("monthly", LicenseEvaluation(LicenseState.ClockInvalid, emptyList(), 0), 0, 1),
        )
    }
}

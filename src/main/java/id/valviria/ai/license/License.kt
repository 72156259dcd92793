package id.valviria.ai.license

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verifikasi lisensi aplikasi: format `MSK1.<payload>.<sig>` (payload & signature base64url tanpa padding),
 * payload = baris `key=value`, diteken ECDSA P-256 SHA-256. Verifikasi offline, tanpa server.
 */
private const val PREFIX = "MSK1"
private const val DAY_SEC = 86400L

/** Toleransi jam HP yang mundur (5 menit) sebelum dianggap tidak wajar. */
const val CLOCK_TOLERANCE_SEC = 300L

/** Parse payload gaya dotenv. Null kalau ada baris tanpa `=` atau field wajib yang kosong / tidak valid. */
fun parseLicensePayload(text: String): LicensePayload? {
    // Duplicate keys keep the last value. Every line needs a non-empty key before '=', so an empty
    // line, including one left by a trailing newline, rejects the whole payload.
    val kv = HashMap<String, String>()
    for (line in text.split("\n")) {
        val i = line.indexOf('=')
        if (i <= 0) return null
        kv[line.substring(0, i)] = line.substring(i + 1)
    }
    fun num(key: String): Long? {
        val v = kv[key] ?: return null
        // Digits only and at most 12 of them, so toLong never overflows and signs or spaces are
        // rejected.
        if (v.isEmpty() || v.length >= 13 || v.any { !it.isDigit() }) return null
        return v.toLong()
    }
    val iat = num("iat") ?: return null
    val exp = num("exp") ?: return null
    val grace = num("grace") ?: return null
    val jti = kv["jti"].orEmpty()
    val sub = kv["sub"].orEmpty()
    val plan = kv["plan"].orEmpty()
    val dev = kv["dev"].orEmpty()
    // exp must be later than iat; grace may be zero.
    if (kv["v"] != "1" || jti.isEmpty() || sub.isEmpty() || plan.isEmpty() ||
        dev.isEmpty() || exp <= iat
    ) return null
    // A missing feat field gives an empty list, and empty items between commas are dropped.
    val features = kv["feat"].orEmpty().split(",").filter { it.isNotEmpty() }
    return LicensePayload(jti, sub, plan, features, iat, exp, grace, dev)
}

/** Verifikasi token lisensi terhadap public key. Null = formatnya rusak atau tanda tangan tidak cocok. */
fun verifyLicense(token: String, publicKeyBase64: String): LicensePayload? {
    return try {
        val parts = token.split(".")
        if (parts.size != 3 || parts[0] != PREFIX) return null
        val url = Base64.getUrlDecoder()
        val payloadBytes = url.decode(parts[1])
        val sig = url.decode(parts[2])
        // Hanya terima base64url kanonik tanpa padding, supaya satu token tidak punya beberapa bentuk.
        val b64 = Base64.getUrlEncoder().withoutPadding()
        if (b64.encodeToString(payloadBytes) != parts[1] ||
            b64.encodeToString(sig) != parts[2]
        ) return null
        val pub = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)))
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(pub)
        verifier.update(payloadBytes)
        // The signature covers the raw payload bytes, so the payload is parsed only after it
        // matches.
        if (!verifier.verify(sig)) return null
        parseLicensePayload(String(payloadBytes, Charsets.UTF_8))
    } catch (_: Exception) {
        null
    }
}

/**
 * Nilai lisensi pada sebuah saat. [nowSec] = jam sekarang, [lastSeenSec] = jam tertinggi yang pernah terlihat.
 * Jam yang mundur lebih dari [CLOCK_TOLERANCE_SEC] dari [lastSeenSec] atau dari waktu terbit lisensi
 * dianggap tidak wajar.
 */
fun evaluateLicense(
    p: LicensePayload,
    nowSec: Long,
    lastSeenSec: Long = 0L,
): LicenseEvaluation {
    // Example: exp 1,000,000 with grace 7 gives 1,000,000 + 7 × 86,400 = 1,604,800.
    val graceEnd = p.exp + p.graceDays * DAY_SEC
    // Example with lastSeenSec 10,000: now 9,700 passes, but now 9,699 is ClockInvalid. The same
    // test is also applied against iat.
    val clockBehind = nowSec + CLOCK_TOLERANCE_SEC < lastSeenSec || nowSec + CLOCK_TOLERANCE_SEC < p.iat
    if (clockBehind) {
        return LicenseEvaluation(LicenseState.ClockInvalid, emptyList(), graceEnd)
    }

    return when {
        nowSec < p.exp -> LicenseEvaluation(LicenseState.Active, p.features, graceEnd)
        nowSec < graceEnd -> LicenseEvaluation(LicenseState.Grace, p.features, graceEnd)
        else -> LicenseEvaluation(LicenseState.Expired, emptyList(), graceEnd)
    }
}

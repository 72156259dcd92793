/*
 * Fetches a license for this device on demand, saves it only after verifyLicense returns non-null
 * for the embedded key, and reports the result through message and status. The caller sets busy,
 * and this function clears it once both result branches have run.
 */
package id.valviria.ai.ui.account

import androidx.compose.runtime.MutableState
import id.valviria.ai.license.LicenseStore
import id.valviria.ai.license.verifyLicense
import id.valviria.ai.net.UserApi

private suspend fun fetchLicense(
    api: UserApi,
    accountToken: String,
    license: LicenseStore,
    message: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val result = api.issueLicense(accountToken, license.deviceId())
    if (result.isSuccess) {
        val token = result.getOrThrow()
        val publicKey = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELIh4WbdIc/KWGsZDyc9IXUTDJt2xnYdiZx4p4ln4aCcgqYooCLA/8KzPb0SQ/mR/ndPXA3mh+EVf+D/dk8+OzQ=="
        if (publicKey.isNotBlank() && verifyLicense(token, publicKey) != null) {
            license.license = token
            message.value = "Lisensi tersimpan."
        } else {
            // The rejection text separates a blank key from a token the key does not accept.
            val reason = if (publicKey.isBlank()) {
                "Kunci publik belum dipasang di aplikasi, lisensi ditolak."
            } else {
                "Lisensi dari server tidak sah dan ditolak."
            }
            message.value = reason
        }
        // Status is read back from the store whether or not the token was saved.
        status.value = currentStatus(license)
    }
    result.onFailure { message.value = it.message ?: "Gagal mengambil lisensi." }
    // Reset after success and failure handling alike, so the screen unlocks either way.
    busy.value = false
}

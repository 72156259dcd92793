/*
 * Asks the server for a license after a payment, keeps the returned token only if verifyLicense
 * accepts it against the embedded key, and reports the outcome through the message and status
 * states.
 */
package id.valviria.ai.ui.account

import androidx.compose.runtime.MutableState
import id.valviria.ai.license.LicenseStore
import id.valviria.ai.license.verifyLicense
import id.valviria.ai.net.UserApi

private suspend fun fetchLicenseAfterPayment(
    api: UserApi,
    accountToken: String,
    license: LicenseStore,
    message: MutableState<String>,
    status: MutableState<String>,
) {
    // The request sends the account token and the store's device id; a failed call skips this
    // branch and is handled by onFailure below.
    val result = api.issueLicense(accountToken, license.deviceId())
    if (result.isSuccess) {
        val token = result.getOrThrow()
        val publicKey = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELIh4WbdIc/KWGsZDyc9IXUTDJt2xnYdiZx4p4ln4aCcgqYooCLA/8KzPb0SQ/mR/ndPXA3mh+EVf+D/dk8+OzQ=="
        // A token that fails verification is not stored, so any previously saved license stays,
        // though the message still confirms the payment.
        if (publicKey.isNotBlank() && verifyLicense(token, publicKey) != null) {
            license.license = token
            message.value = "Pembayaran diterima. Lisensi tersimpan."
        } else {
            message.value = "Pembayaran diterima, tetapi lisensi belum dapat diperiksa."
        }
        // Recomputed from the store in both branches, so the status matches whatever license is
        // saved now.
        status.value = currentStatus(license)
    }
    result.onFailure {
        // A failure without its own message falls back to asking the user to fetch the license
        // manually.
        message.value = it.message ?: "Pembayaran diterima, ambil lisensi secara manual."
    }
}

package id.valviria.ai.license

import android.content.Context
import id.valviria.ai.net.ServerSettings
import id.valviria.ai.net.SessionStore
import id.valviria.ai.net.UserApi
import id.valviria.ai.net.normalizeServerUrl

/**
 * Pasang otomatis dari sesi yang sudah masuk: minta kunci ke server lalu verifikasi sebelum disimpan.
 * Mengembalikan true kalau kunci berubah; gagal apa pun dianggap false.
 */
object AutoLicense {
    /**
     * Any exception, including a failed network call, ends as false instead of propagating.
     */
    suspend fun refresh(context: Context): Boolean = runCatching {
        val token = SessionStore(context).load() ?: return false
        val base = normalizeServerUrl(ServerSettings(context).url) ?: return false
        val pub = LICENSE_PUBLIC_KEY_BASE64.ifBlank { return false }
        val store = LicenseStore(context)
        val issued = UserApi(base).issueLicense(token, store.deviceId()).getOrNull() ?: return false
        // Only a token that verifies against the bundled public key gets stored.
        verifyLicense(issued, pub) ?: return false
        // The same token is already stored, so nothing is written.
        if (issued == store.license) return false
        store.license = issued
        true
    }.getOrDefault(false)
}

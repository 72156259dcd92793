/*
 * Repeats registerAccount step for step: register with the trimmed email, keep the returned token
 * and clear the password on success, show any error, then clear busy.
 */
package id.valviria.ai.ui.account

import androidx.compose.runtime.MutableState
import id.valviria.ai.net.UserApi

private suspend fun registerFromLogin(
    api: UserApi,
    email: MutableState<String>,
    password: MutableState<String>,
    token: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val normalized = email.value.trim()
    val secret = password.value
    val result = api.register(normalized, secret)
    if (result.isSuccess) {
        token.value = result.getOrThrow()
        // Clearing only on success leaves the password in place so the user can retry after an
        // error.
        password.value = ""
        message.value = "Akun dibuat dan sudah masuk."
    }
    result.onFailure { message.value = it.message ?: "Gagal mendaftar." }
    busy.value = false
}

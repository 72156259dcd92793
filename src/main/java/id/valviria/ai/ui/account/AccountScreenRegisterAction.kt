/*
 * Registers an account with the trimmed email and the password as typed; on success it keeps the
 * returned token, clears the password and reports sign-in, then clears busy either way.
 */
package id.valviria.ai.ui.account

import androidx.compose.runtime.MutableState
import id.valviria.ai.net.UserApi

private suspend fun registerAccount(
    api: UserApi,
    email: MutableState<String>,
    password: MutableState<String>,
    token: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Only the email is trimmed; spaces around the password stay part of it.
    val normalized = email.value.trim()
    val secret = password.value
    val result = api.register(normalized, secret)
    if (result.isSuccess) {
        token.value = result.getOrThrow()
        password.value = ""
        message.value = "Akun dibuat dan sudah masuk."
    }
    result.onFailure { message.value = it.message ?: "Gagal mendaftar." }
    busy.value = false
}

package id.valviria.ai.ui.account

import androidx.compose.runtime.MutableState
import id.valviria.ai.net.UserApi

// Masuk dengan email dan kata sandi; token disimpan saat berhasil,
// pesan kesalahan ditampilkan saat gagal.
suspend fun loginAccount(
    api: UserApi,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    tokenState: MutableState<String>,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    // Only the email is trimmed; the password is sent exactly as typed.
    api.login(emailState.value.trim(), passwordState.value).onSuccess {
        tokenState.value = it
        // Cleared only on success, so a failed attempt keeps it for retry.
        passwordState.value = ""
        messageState.value = "Berhasil masuk."
    }.onFailure {
        messageState.value = it.message ?: "Gagal masuk."
    }
    // Runs after either callback, so busy clears on both outcomes.
    busyState.value = false
}

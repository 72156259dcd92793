package id.valviria.ai.ui.account

import androidx.compose.runtime.MutableState
import id.valviria.ai.net.UserApi

private suspend fun loginAccount(
    api: UserApi,
    email: MutableState<String>,
    password: MutableState<String>,
    token: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val normalized = email.value.trim()
    val secret = password.value
    val result = api.login(normalized, secret)
    // getOrThrow below cannot throw, because success was just checked.
    if (result.isSuccess) {
        token.value = result.getOrThrow()
        password.value = ""
        message.value = "Berhasil masuk."
    }
    result.onFailure { message.value = it.message ?: "Gagal masuk." }
    // Reset after either outcome of the returned result.
    busy.value = false
}

package id.valviria.ai.ui.account

import id.valviria.ai.net.UserApi

// Keluar dari akun dengan token sesi; hasil panggilan diabaikan.
suspend fun logoutAccount(api: UserApi, token: String) {
    // The returned value is discarded, so nothing here reports whether logout succeeded.
    api.logout(token)
}

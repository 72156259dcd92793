package id.valviria.ai.ui.account

import id.valviria.ai.net.UserApi

/**
 * The call's result is ignored, and no local state is cleared here.
 */
private suspend fun logoutAccount(api: UserApi, accountToken: String) {
    api.logout(accountToken)
}

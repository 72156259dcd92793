/*
 * Wraps the account and license endpoints under baseUrl as suspend calls, each passing a method,
 * path, optional token and optional JSON body to httpJson and mapping the JSON reply inside the
 * returned Result. register and login yield the token that me, issueLicense and logout then take.
 */
package id.valviria.ai.net

import org.json.JSONObject

/** Account and license REST calls: register, login, profile, license issue and logout. */
class UserApi(private val baseUrl: String) {

    /**
     * Shared request body for register and login.
     */
    private fun creds(email: String, password: String) =
        JSONObject().put("email", email).put("password", password)

    suspend fun register(email: String, password: String): Result<String> =
        httpJson(baseUrl, "POST", "/v1/users/register", null, creds(email, password))
            .map { it.getString("token") }

    suspend fun login(email: String, password: String): Result<String> =
        httpJson(baseUrl, "POST", "/v1/users/login", null, creds(email, password))
            .map { it.getString("token") }

    suspend fun me(token: String): Result<UserInfo> =
        httpJson(baseUrl, "GET", "/v1/users/me", token, null).map {
            // plan and endsAt stay null when the reply has no subscription object.
            val sub = it.optJSONObject("subscription")
            UserInfo(
                email = it.getString("email"),
                plan = sub?.optString("plan"),
                endsAt = sub?.optString("endsAt"),
            )
        }

    suspend fun issueLicense(token: String, deviceId: String): Result<String> =
        httpJson(baseUrl, "POST", "/v1/license/issue", token, JSONObject().put("deviceId", deviceId))
            .map { it.getString("license") }

    /**
     * The reply body is dropped, so only success or failure is kept.
     */
    suspend fun logout(token: String): Result<Unit> =
        httpJson(baseUrl, "POST", "/v1/users/logout", token, null).map { }
}

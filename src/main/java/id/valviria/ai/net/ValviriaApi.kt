/*
 * Wraps a JSON-over-HTTP service for listing plans, logging in and out, and changing a plan's
 * price as an admin. Every public method builds an optional JSON body and hands it to the shared
 * call helper with a parse lambda. The helper runs the request on the IO dispatcher and folds
 * every outcome into a Result carrying an ApiException. Login yields the token string that the
 * admin and logout methods then send as a Bearer header.
 */
package id.valviria.ai.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ValviriaApi(baseUrl: String) {
    private val base = baseUrl.trimEnd('/')

    suspend fun plans(): Result<List<PlanInfo>> = call("GET", "/v1/plans", null, null) { o ->
        val arr = o.getJSONArray("plans")
        (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            // A missing features array gives length 0 and so an empty list, which is why the !!
            // inside the map is never reached with null.
            val feats = p.optJSONArray("features")
            // Name falls back to code, price is null only when there is no price object, and
            // renewalPolicy is null when the key is absent or JSON null.
            PlanInfo(
                code = p.getString("code"),
                name = p.optString("name", p.getString("code")),
                features = (0 until (feats?.length() ?: 0)).map { j -> feats!!.getString(j) },
                price = p.optJSONObject("price")?.optLong("amount"),
                renewalPolicy = if (p.isNull("renewalPolicy")) null else p.optString("renewalPolicy"),
                editable = p.optBoolean("editable", false),
            )
        }
    }

    suspend fun login(email: String, password: String): Result<String> {
        val body = JSONObject().put("email", email).put("password", password)
        // A 2xx reply without a "token" string makes getString throw, which call turns into the
        // unrecognized-response failure.
        return call("POST", "/v1/auth/login", null, body) { it.getString("token") }
    }

    suspend fun adminPlans(token: String): Result<List<PlanInfo>> =
        call("GET", "/v1/admin/plans", token, null) { o ->
            val arr = o.getJSONArray("plans")
            (0 until arr.length()).map { i ->
                val p = arr.getJSONObject(i)
                val feats = p.optJSONArray("features")
                PlanInfo(
                    code = p.getString("code"),
                    name = p.optString("name", p.getString("code")),
                    features = (0 until (feats?.length() ?: 0)).map { j -> feats!!.getString(j) },
                    price = p.optJSONObject("price")?.optLong("amount"),
                    renewalPolicy = if (p.isNull("renewalPolicy")) null else p.optString("renewalPolicy"),
                    editable = p.optBoolean("editable", false),
                )
            }
        }

    /**
     * The boolean picks one of two renewalPolicy strings, and the empty parse lambda discards any
     * success body.
     */
    suspend fun setPrice(token: String, code: String, amount: Long, includeRenewals: Boolean): Result<Unit> {
        val body = JSONObject()
            .put("amount", amount)
            .put("renewalPolicy", if (includeRenewals) "include_renewals" else "new_customers_only")
        // A non-blank 2xx body must still be a JSON object, or this returns a failure even though
        // the server accepted the change.
        return call("PUT", "/v1/admin/plans/$code/price", token, body) { }
    }

    suspend fun logout(token: String): Result<Unit> =
        call("POST", "/v1/auth/logout", token, null) { }

    internal suspend fun <T> call(
        method: String, path: String, token: String?, body: JSONObject?,
        parse: (JSONObject) -> T,
    ): Result<T> = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            // The connection is kept as soon as it is opened, so it is disconnected even when
            // sending the request fails.
            conn = try {
                (URL(base + path).openConnection() as HttpURLConnection).also { conn = it }.apply {
                    requestMethod = method
                    // Timeouts are in milliseconds: 10 s to connect, 15 s for each read.
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "application/json")
                    token?.let { setRequestProperty("Authorization", "Bearer $it") }
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        // Writing the body is what opens the connection for POST and PUT, so
                        // network errors surface here as IOException.
                        outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    }
                }
            } catch (e: IOException) {
                return@withContext Result.failure(ApiException(NET_ERROR))
            } catch (e: Exception) {
                return@withContext Result.failure(ApiException("Jawaban server tidak dikenali."))
            }

            val code: Int
            val text: String
            try {
                // For bodiless GETs, reading responseCode is what actually sends the request.
                code = conn.responseCode
                // errorStream may be null on some failures, and orEmpty then leaves text as "".
                text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            } catch (e: IOException) {
                return@withContext Result.failure(ApiException(NET_ERROR))
            } catch (e: Exception) {
                return@withContext Result.failure(ApiException("Jawaban server tidak dikenali."))
            }

            if (code in 200..299) {
                try {
                    Result.success(parse(if (text.isBlank()) JSONObject() else JSONObject(text)))
                } catch (e: IOException) {
                    Result.failure(ApiException(NET_ERROR))
                } catch (e: Exception) {
                    Result.failure(ApiException("Jawaban server tidak dikenali."))
                }
            } else {
                // The server's message is taken from {"error":{"message":...}}, and any other body
                // falls back to the status code, e.g. "Server menjawab kode 404.".
                val msg = runCatching {
                    JSONObject(text).getJSONObject("error").getString("message")
                }.getOrNull()
                Result.failure(ApiException(msg ?: "Server menjawab kode $code.", code))
            }
        } finally {
            // conn stays null only if no connection was opened.
            conn?.disconnect()
        }
    }

    companion object {
        private const val NET_ERROR = "Tidak dapat terhubung ke server. Periksa alamat dan sambungan internet."
    }
}

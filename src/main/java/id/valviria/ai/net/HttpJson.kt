package id.valviria.ai.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val NET_ERROR = "Tidak dapat terhubung ke server. Periksa alamat dan sambungan internet."
private const val BAD_REPLY = "Jawaban server tidak dikenali."

/**
 * Satu permintaan JSON ke [baseUrl] + [path] (token sebagai Bearer bila ada). Aturan galatnya sama
 * dengan ValviriaApi.call: gagal sambung -> pesan jaringan, jawaban non-2xx -> pesan server dari
 * {"error":{"message":...}} atau "Server menjawab kode N." (dengan status HTTP-nya), jawaban 2xx yang
 * bukan objek JSON -> "Jawaban server tidak dikenali.". Badan 2xx yang kosong menjadi objek kosong.
 */
suspend fun httpJson(
    baseUrl: String,
    method: String,
    path: String,
    token: String?,
    body: JSONObject?,
): Result<JSONObject> = withContext(Dispatchers.IO) {
    var conn: HttpURLConnection? = null
    try {
        val code: Int
        val text: String
        try {
            conn = (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            code = conn.responseCode
            text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        } catch (e: IOException) {
            return@withContext Result.failure(ApiException(NET_ERROR))
        } catch (e: Exception) {
            return@withContext Result.failure(ApiException(BAD_REPLY))
        }
        if (code in 200..299) {
            runCatching { if (text.isBlank()) JSONObject() else JSONObject(text) }
                .recoverCatching { throw ApiException(BAD_REPLY, code) }
        } else {
            val msg = runCatching { JSONObject(text).getJSONObject("error").getString("message") }.getOrNull()
            Result.failure(ApiException(msg ?: "Server menjawab kode $code.", code))
        }
    } finally {
        conn?.disconnect()
    }
}

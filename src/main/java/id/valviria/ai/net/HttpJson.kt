package id.valviria.ai.net

import org.json.JSONObject

/**
 * Satu permintaan JSON ke [baseUrl] + [path] (token sebagai Bearer bila ada), dengan aturan galat
 * ValviriaApi.call: gagal sambung -> pesan jaringan, jawaban non-2xx -> pesan server dari
 * {"error":{"message":...}} atau "Server menjawab kode N." (dengan status HTTP-nya), jawaban 2xx yang
 * bukan objek JSON -> "Jawaban server tidak dikenali.". Badan 2xx yang kosong menjadi objek kosong.
 */
suspend fun httpJson(
    baseUrl: String,
    method: String,
    path: String,
    token: String?,
    body: JSONObject?,
): Result<JSONObject> = ValviriaApi(baseUrl).call(method, path, token, body) { it }

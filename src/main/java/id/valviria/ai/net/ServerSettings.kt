package id.valviria.ai.net

import android.content.Context

/** Alamat server aplikasi, disimpan di perangkat. Kosong sampai pengguna mengisinya. */
class ServerSettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("server", Context.MODE_PRIVATE)

    var url: String
        get() = prefs.getString("url", "").orEmpty()
        set(v) = prefs.edit().putString("url", v).apply()
}

/** Alamat yang dipangkas tanpa "/" di ujung; null kalau tidak diawali http:// atau https:// atau tanpa host. */
fun normalizeServerUrl(raw: String): String? {
    val url = raw.trim().trimEnd('/')
    val scheme = listOf("http://", "https://").firstOrNull { url.startsWith(it, ignoreCase = true) } ?: return null
    return if (url.length > scheme.length) url else null
}

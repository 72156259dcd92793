/*
 * Keeps the session token and the keep-signed-in choice in the private "session" preferences; each
 * write uses apply, which saves in the background.
 */
package id.valviria.ai.net

import android.content.Context

/** Token sesi akun dan pilihan "Tetap masuk" (bawaan aktif). */
class SessionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * Reads true until it is first set.
     */
    var keepSignedIn: Boolean
        get() = prefs.getBoolean("keep_signed_in", true)
        set(v) = prefs.edit().putBoolean("keep_signed_in", v).apply()

    /**
     * Null when no token has been saved or after clear.
     */
    fun load(): String? = prefs.getString("token", null)

    fun save(token: String) = prefs.edit().putString("token", token).apply()

    fun clear() = prefs.edit().remove("token").apply()
}

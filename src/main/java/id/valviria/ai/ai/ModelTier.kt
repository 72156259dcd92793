package id.valviria.ai.ai

import android.content.Context
import android.content.SharedPreferences

/**
 * Pilihan pengguna: tetap Gemma 4 gratis ([paid] false) atau Gemma 4 terbayar
 * ([paid] true). Nilai disimpan lokal di SharedPreferences.
 */
class ModelTier(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "model_tier",
        Context.MODE_PRIVATE,
    )

    /** true = pengguna memilih Gemma 4 terbayar. Default false (gratis). */
    var paid: Boolean
        get() = prefs.getBoolean("paid", false)
        set(v) {
            // apply() writes to disk in the background, but the in-memory value updates at once,
            // so the getter sees it immediately.
            prefs.edit().putBoolean("paid", v).apply()
        }
}

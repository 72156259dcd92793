package id.valviria.ai.license

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Penyimpanan lisensi yang terpasang plus jam tertinggi yang pernah terlihat (epoch detik) untuk
 * mendeteksi jam yang dimundurkan.
 */
class LicenseStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("license", Context.MODE_PRIVATE)

    /** id perangkat yang diteken ke lisensi; dibuat sekali lalu disimpan. */
    fun deviceId(): String {
        // Created on the first call and reused afterwards; clearLicense does not remove it.
        val existing = prefs.getString("device_id", null)
        if (existing != null) return existing
        val fresh = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", fresh).apply()
        return fresh
    }

    var license: String?
        get() = prefs.getString("license", null)
        set(v) = prefs.edit().putString("license", v).apply()

    var lastSeenSec: Long
        get() = prefs.getLong("last_seen", 0L)
        /**
         * The setter is private, so only touch changes this value, and touch only moves it
         * forward.
         */
        private set(v) = prefs.edit().putLong("last_seen", v).apply()

    /** Catat [nowSec] sebagai jam tertinggi kalau lebih maju; kembalikan nilai sebelum dicatat. */
    fun touch(nowSec: Long): Long {
        val previous = lastSeenSec
        if (nowSec > previous) lastSeenSec = nowSec
        // The return value is the one from before this call, so a caller compares the current time
        // with earlier readings, not with itself.
        return previous
    }

    fun clearLicense() {
        prefs.edit().remove("license").apply()
    }
}

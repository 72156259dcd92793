/*
 * Builds the user-facing status sentence for a license: picks the text by evaluation state and,
 * for Active and Grace, counts whole days left via describeLicenseDays.
 */
package id.valviria.ai.license

/**
 * Teks status lisensi untuk ditampilkan ke pengguna.
 */

/** Gambarkan sisa hari dari [diffSec] (bisa negatif = sudah lewat), dibulatkan ke atas, lantai nol. */
private fun describeLicenseDays(diffSec: Long): Long =
    ((diffSec + 86399L) / 86400L).coerceAtLeast(0L)

fun describeLicense(
    plan: String,
    evaluation: LicenseEvaluation,
    expSec: Long,
    nowSec: Long,
): String {
    // Unknown plan codes are shown as-is.
    val label = when (plan) {
        "monthly" -> "Bulanan"
        "yearly" -> "Tahunan"
        else -> plan
    }
    return when (evaluation.state) {
        LicenseState.Active -> {
            // Partial days round up: 90000 seconds left gives (90000+86399)/86400 = 2 days.
            val left = describeLicenseDays(expSec - nowSec)
            "Paket $label aktif, berakhir $left hari lagi."
        }

        LicenseState.Grace -> {
            // Counts toward graceEndsAt, not expSec, which is already past here.
            val left = describeLicenseDays(evaluation.graceEndsAt - nowSec)
            "Paket $label sudah berakhir. Masa tenggang offline tersisa $left hari; perpanjang sebelum itu."
        }

        LicenseState.Expired ->
            "Paket $label sudah berakhir. Aplikasi kembali ke paket Gratis."

        LicenseState.ClockInvalid ->
            "Tanggal dan jam HP tidak wajar. Perbaiki pengaturan tanggal dan jam, lalu buka lagi."
    }
}

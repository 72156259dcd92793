package id.valviria.ai.license

/** Hasil pembacaan lisensi pada saat tertentu. */
data class LicenseEvaluation(
    val state: LicenseState,
    /** Fitur yang benar-benar boleh dipakai (kosong kalau sudah di luar grace atau jam tidak wajar). */
    val features: List<String>,
    /** Akhir masa tenggang (epoch detik). */
    val graceEndsAt: Long,
)

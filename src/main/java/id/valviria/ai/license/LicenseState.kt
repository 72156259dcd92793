package id.valviria.ai.license

/** Keadaan lisensi efektif pada suatu saat. */
enum class LicenseState {
    /** Masa berlaku masih jalan; fitur paket terbuka penuh. */
    Active,

    /** Sudah lewat masa berlaku, tapi masih dalam tenggang offline; fitur paket tetap jalan. */
    Grace,

    /** Tenggang habis: fitur dikunci. */
    Expired,

    /** Jam HP mundur melewati toleransi; fitur dikunci. */
    ClockInvalid,
}

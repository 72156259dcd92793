package id.valviria.ai.license

/**
 * Kunci publik server untuk verifikasi lisensi (base64, X.509). Yang ada di sini cuma kunci publik,
 * jadi verifikasi lisensi bisa dilakukan offline.
 */
const val LICENSE_PUBLIC_KEY_BASE64: String =
    "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELIh4WbdIc/KWGsZDyc9IXUTDJt2xnYdiZx4p4ln4aCcgqYooCLA/8KzPb0SQ/mR/ndPXA3mh+EVf+D/dk8+OzQ=="

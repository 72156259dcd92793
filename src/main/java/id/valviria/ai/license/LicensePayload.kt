/*
 * Fields parsed from a signed license; evaluateLicense converts graceDays to seconds.
 */
package id.valviria.ai.license

data class LicensePayload(
    val jti: String,
    val sub: String,
    val plan: String,
    val features: List<String>,
    val iat: Long,
    val exp: Long,
    val graceDays: Long,
    val dev: String,
)

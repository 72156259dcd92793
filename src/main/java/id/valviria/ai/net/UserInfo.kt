package id.valviria.ai.net

/** Parsed /v1/users/me response. */
data class UserInfo(val email: String, val plan: String?, val endsAt: String?)

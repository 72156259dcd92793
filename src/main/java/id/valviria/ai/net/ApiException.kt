package id.valviria.ai.net

/** Kegagalan panggilan API dengan pesan siap tampil; [status] = kode HTTP bila server menjawab. */
class ApiException(message: String, val status: Int? = null) : Exception(message)

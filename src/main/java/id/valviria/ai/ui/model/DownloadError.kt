package id.valviria.ai.ui.model

import java.io.IOException

/** Kesalahan saat mengunduh, turunan [IOException]. */
class DownloadError(message: String) : IOException(message)

/*
 * Turns each EngineStatus into a short Indonesian label for display, as an extension so callers
 * can write status.label().
 */
package id.valviria.ai.ui

import id.valviria.ai.ai.EngineStatus

// Teks status untuk EngineStatus.
fun EngineStatus.label() = when (this) {
    EngineStatus.NotInstalled -> "Belum dipasang"
    is EngineStatus.Downloading -> "Sedang diunduh (${(progress * 100).toInt()}%)"
    is EngineStatus.Installing -> "Sedang dipasang (${(progress * 100).toInt()}%)"
    EngineStatus.Loading -> "Sedang dimuat"
    EngineStatus.Ready -> "Siap digunakan"
    is EngineStatus.Incompatible -> "Tidak kompatibel"
    is EngineStatus.Failed -> "Gagal dimulai"
}

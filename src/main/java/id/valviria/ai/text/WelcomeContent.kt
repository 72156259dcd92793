package id.valviria.ai.text

const val ASSISTANT_NAME = "Asisten Kirana"

/**
 * The greeting the assistant "types out" on a fresh chat: a welcome, the
 * assistant's name, then the warm prompt.
 */
val WELCOME_LINES = listOf(
    "Selamat datang!",
    "Saya adalah $ASSISTANT_NAME.",
    "Ada yang bisa saya bantu hari ini?",
)

/** The quick-start categories offered under the greeting. */
val WELCOME_CATEGORIES = listOf(
    WelcomeCategory("", "Belajar", "Jelaskan materi berikut dengan bahasa sederhana dan beri contoh: "),
    WelcomeCategory("", "Analisis Data", "Bantu saya memahami data berikut dan jelaskan polanya: "),
    WelcomeCategory("", "Kerja & Produktivitas", "Bantu saya menyusun draf surat atau rencana kerja tentang: "),
    WelcomeCategory("", "Tips & Solusi", "Beri saya langkah-langkah praktis untuk: "),
    WelcomeCategory("", "Tulis Makalah", "", DocKind.Makalah),
    WelcomeCategory("", "Tulis Proposal", "", DocKind.Proposal),
)

/**
 * The full welcome text the typewriter types out — the [WELCOME_LINES] joined
 * by newlines.
 */
fun welcomeText(): String = WELCOME_LINES.joinToString("\n")

/**
 * The prefix of [full] revealed after [shown] characters have been typed — the
 * typewriter step. Total: [shown] is clamped into `[0, full.length]`, so a tick
 * past the end yields [full] rather than throwing.
 */
fun typedText(full: String, shown: Int): String = full.take(shown.coerceIn(0, full.length))

/**
 * The character range of [name] inside [full] once [shown] characters have been
 * typed, or null if the name is absent or its typing has not started yet. The
 * range is cut at [shown] and at `full.length`, so it is always valid against
 * [full].
 */
fun nameRange(full: String, shown: Int, name: String = ASSISTANT_NAME): IntRange? {
    val start = full.indexOf(name)
    if (start < 0 || start >= shown) return null
    return start until minOf(start + name.length, minOf(shown, full.length))
}

/** The small line under the welcome bubble — readiness or the model's status. */
fun welcomeStatus(ready: Boolean, statusLabel: String): String =
    if (ready) "Siap membantu Anda · berjalan di HP, tanpa internet"
    else "Model: $statusLabel"

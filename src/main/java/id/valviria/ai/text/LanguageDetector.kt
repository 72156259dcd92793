/*
 * Guesses whether user text is Indonesian or English by counting matches against two fixed sets of
 * common words, and turns the result into the reply-language sentence of a system prompt.
 * detectLanguage feeds languageRule, and callers append STYLE_RULE after it.
 */
package id.valviria.ai.text

import java.util.Locale

private val ID_WORDS = setOf(
    "yang", "dan", "di", "ke", "dari", "untuk", "saya", "aku", "kamu", "anda", "ini", "itu",
    "apa", "bagaimana", "tolong", "buatkan", "buat", "bisa", "tidak", "tdk", "ada", "dengan",
    "pada", "adalah", "akan", "sudah", "selamat", "pagi", "siang", "malam", "kata", "mau",
    "ingin", "gimana", "kenapa", "mengapa", "berikan", "jelaskan", "cara", "dalam", "atau",
    "juga", "karena", "agar", "supaya", "sebuah", "para", "kami", "kita",
)

private val EN_WORDS = setOf(
    "the", "and", "of", "to", "in", "is", "are", "you", "your", "me", "my", "what", "how",
    "please", "make", "can", "could", "would", "with", "for", "this", "that", "write",
    "explain", "give", "tell", "about", "hello", "hi", "good", "morning", "why", "when",
    "where", "who", "do", "does", "it", "on", "at", "an", "a",
)

const val STYLE_RULE = "Write plain text without asterisks or markdown symbols."

/** Deteksi bahasa berdasarkan dominasi kata umum ID vs EN (heuristik ringan). */
fun detectLanguage(text: String): UserLanguage {
    // Lowercasing with Locale.ROOT and splitting on anything outside a-z means digits, punctuation
    // and accented letters all act as word breaks, e.g. "Tolong, buatkan!" gives ["tolong",
    // "buatkan"].
    val words = text.lowercase(Locale.ROOT).split(Regex("[^a-z]+")).filter { it.isNotEmpty() }
    val idc = words.count { it in ID_WORDS }
    val enc = words.count { it in EN_WORDS }
    // A tie counts as Unknown, e.g. "apa the" scores one each.
    return when {
        idc == 0 && enc == 0 -> UserLanguage.Unknown
        idc > enc -> UserLanguage.Indonesian
        enc > idc -> UserLanguage.English
        else -> UserLanguage.Unknown
    }
}

fun languageRule(lang: UserLanguage): String = when (lang) {
    UserLanguage.Indonesian -> "Reply in Indonesian. "
    UserLanguage.English -> "Reply in English. "
    UserLanguage.Unknown -> "Reply in the same language as the user. "
}

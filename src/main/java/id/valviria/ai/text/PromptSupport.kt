/*
 * Builds system instructions and per-turn reminders whose language contract comes from the user
 * turns of a chat history, and tidies streamed replies. Each V2, V3 and V4 builder adds one fixed
 * rule to the one before, so V4 yields base, language rule, style, capability, format and source
 * rules in that order.
 */
package id.valviria.ai.text

import id.valviria.ai.ai.ChatRole
import id.valviria.ai.ai.ChatTurn

/**
 * Bahasa percakapan: dari giliran user pertama, atau bila tak terdeteksi, dari giliran
 * user terbaru yang bahasanya terdeteksi.
 */
private fun conversationLanguage(history: List<ChatTurn>): UserLanguage {
    val userTurns = history.filter { it.role == ChatRole.User }
    // An empty history detects on "" and yields Unknown, and the reverse search below then finds
    // nothing either.
    val first = detectLanguage(userTurns.firstOrNull()?.text ?: "")
    if (first != UserLanguage.Unknown) return first
    // asReversed walks newest first, so with an undetectable first turn "ok" followed by an
    // Indonesian turn and then an English one, English wins.
    return userTurns.asReversed().firstNotNullOfOrNull {
        detectLanguage(it.text).takeIf { lang -> lang != UserLanguage.Unknown }
    } ?: UserLanguage.Unknown
}

/** Instruksi sistem: base + kontrak bahasa + [STYLE_RULE] (teks biasa). */
fun buildSystemInstruction(base: String, history: List<ChatTurn>): String {
    val rule = languageRule(conversationLanguage(history))
    // Each languageRule text ends in a space, so none is added before STYLE_RULE.
    return "$base $rule$STYLE_RULE"
}

/** Pengingat bahasa ringkas yang ditambahkan ke prompt per giliran. */
fun String.withLanguageReminder(history: List<ChatTurn>): String {
    val reminder = when (conversationLanguage(history)) {
        UserLanguage.Indonesian -> "\n\n(Jawab dalam bahasa Indonesia, teks biasa tanpa tanda bintang.)"
        UserLanguage.English -> "\n\n(Answer in English only, plain text without asterisks.)"
        // Unknown adds nothing here, while the system rule still asks to match the user.
        UserLanguage.Unknown -> ""
    }
    return this + reminder
}

/**
 * Bersihkan balasan yang sedang di-stream sambil mempertahankan spasi kosong
 * di awal dan akhirnya.
 */
fun cleanStreamingReply(raw: String): String {
    // leadingTrim holds the leading whitespace run, or all of raw when raw is only whitespace; in
    // that case trailingTrim stays empty so the whitespace is not doubled. With "  hi \n", the
    // result is "  " + cleaned text + " \n".
    val leadingTrim = raw.indexOfFirst { !it.isWhitespace() }.let { if (it < 0) raw else raw.substring(0, it) }
    val trailingTrim = if (raw.length > leadingTrim.length) {
        val end = raw.indexOfLast { !it.isWhitespace() }.let { if (it < 0) raw else raw.substring(it + 1) }
        end
    } else ""
    return leadingTrim + tidyReply(cleanReply(raw)) + trailingTrim
}

const val CAPABILITY_RULE =
    " You have no internet and cannot search or research; never say you will " +
    "search or look things up. When asked to write a paper, letter or proposal, " +
    "write the draft right away and ask at most one short question. If you are " +
    "unsure about names of laws, article numbers, dates or sources, say so and " +
    "never invent references."

fun buildSystemInstructionV2(base: String, history: List<ChatTurn>): String =
    buildSystemInstruction(base, history) + CAPABILITY_RULE

const val FORMAT_RULE =
    " Organize longer answers neatly: put each section title on its own line, " +
    "keep paragraphs short, and write lists as numbered lines (1. 2. 3.) or lines " +
    "that start with a dash."

fun buildSystemInstructionV3(base: String, history: List<ChatTurn>): String =
    buildSystemInstructionV2(base, history) + FORMAT_RULE

const val SOURCE_RULE =
    " Never write specific verse, article, page or section numbers (for example a " +
    "Bible verse or a law article) unless you are sure they are real; otherwise " +
    "name only the topic and add [periksa sumbernya]."

fun buildSystemInstructionV4(base: String, history: List<ChatTurn>): String =
    buildSystemInstructionV3(base, history) + SOURCE_RULE

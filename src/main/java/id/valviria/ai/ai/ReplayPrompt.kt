package id.valviria.ai.ai

/**
 * Susun satu prompt dari riwayat percakapan.
 *
 * Prompt = transkrip giliran SEBELUMNYA yang muat dalam [maxChars], lalu giliran
 * terakhir. Tanpa giliran sebelumnya, hanya teks giliran terakhir.
 */
fun buildReplayPrompt(history: List<ChatTurn>, maxChars: Int = 3000): String {
    val user = history.lastOrNull()?.text ?: return ""
    val prior = history.dropLast(1)

    // Susun terbaru dulu agar hanya bagian AWAL yang turun.
    val lines = prior.map {
        val label = if (it.role == ChatRole.User) "User" else "Assistant"
        "$label: ${it.text.trim()}"
    }
    val kept = ArrayDeque<String>()
    var used = 0
    for (line in lines.asReversed()) {
        // The newest prior line is always kept, cut to maxChars if longer. Older lines stop at the
        // first one that would overflow.
        if (kept.isNotEmpty() && used + line.length > maxChars) break
        val fit = if (line.length > maxChars) line.take(maxChars) else line
        kept.addFirst(fit)
        // Adds the uncut length, so an oversized newest line leaves no room for older ones.
        used += line.length
    }
    if (kept.isEmpty()) return user
    return buildString {
        append("Earlier in this conversation:\n")
        append(kept.joinToString("\n"))
        append("\n\nThe user's new message (reply to this, in the user's language):\n")
        append(user)
    }
}

package id.valviria.ai.text

private val BULLET = Regex("")
private val HEADING = Regex("")
private val TIMES = Regex("")
private val SPACES = Regex("")
private val BLANKS = Regex("")

/**
 * Normalise a raw model reply so it reads like a document, not a chat
 * stream of asterisks:
 *
 * - rewrite list bullets to `-`;
 * - drop `**`, `__` and `*` emphasis markers;
 * - strip heading prefixes, collapse runs of spaces and of blank lines.
 *
 * Pure and total — never throws. The raw text is still what gets stored
 * and copied; this only changes how it is rendered.
 */
fun cleanReply(raw: String): String {
    var out = raw.replace("\r\n", "\n").lines().joinToString("\n") { line ->
        val m = BULLET.matchEntire(line)
        if (m != null) "${m.groupValues[1]}- ${m.groupValues[2]}" else line
    }
    out = TIMES.replace(out, "")
    out = out.replace("**", "").replace("__", "").replace("*", "")
    out = HEADING.replace(out, "")
    out = SPACES.replace(out, " ")
    out = BLANKS.replace(out, "\n\n")
    return out.trim()
}

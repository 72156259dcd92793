package id.valviria.ai.text

// A list line opened by `*`, `+` or `•`: group 1 is the indent, group 2 the item text.
private val BULLET = Regex("""^([ \t]*)[*+•]\s+(.+)$""")
// Markdown heading prefixes (`#` .. `######`) at a line start.
private val HEADING = Regex("""(?m)^[ \t]*#{1,6}[ \t]+""")
// Horizontal rules: a line of three or more `*`, `-` or `_` (spaces between allowed).
private val HORIZONTAL_RULE = Regex("""(?m)^[ \t]*(?:[*_-][ \t]*){3,}$""")
// Runs of two or more spaces or tabs inside a line.
private val SPACES = Regex("""[ \t]{2,}""")
// Two or more blank lines in a row (whitespace-only lines count as blank).
private val BLANKS = Regex("""\n(?:[ \t]*\n){2,}""")

/**
 * Normalise a raw model reply so it reads like a document, not a chat
 * stream of asterisks:
 *
 * - rewrite list bullets to `-`;
 * - drop `**`, `__` and `*` emphasis markers and horizontal rules;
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
    out = HORIZONTAL_RULE.replace(out, "")
    out = out.replace("**", "").replace("__", "").replace("*", "")
    out = HEADING.replace(out, "")
    out = SPACES.replace(out, " ")
    out = BLANKS.replace(out, "\n\n")
    return out.trim()
}

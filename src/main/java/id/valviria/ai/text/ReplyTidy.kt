package id.valviria.ai.text

// Sentence-boundary cleanup for AI replies. Pure and total — fixes only
// punctuation/capitalisation slips, never rewrites wording, and never throws.
// Like cleanReply, it changes how the reply is RENDERED, not what is stored.
private val SPACE_AFTER_COMMA = Regex("")

// Exactly two periods in a row (an ellipsis is left alone).
private val DOUBLE_DOT = Regex("""(?<!\.)\.\.(?!\.)""")

private val CAP_AFTER_PERIOD = Regex("")

private val CAP_AFTER_QE = Regex("")

private val CAP_LINE_START = Regex("")

private val REPEATED_SENTENCE = Regex("")

fun tidyReply(text: String): String {
    var s = SPACE_AFTER_COMMA.replace(text, "\$1 ")
    s = DOUBLE_DOT.replace(s, ".")
    s = REPEATED_SENTENCE.replace(s, "\$1")
    s = CAP_AFTER_PERIOD.replace(s) { "${it.groupValues[1]}${it.groupValues[2]}${it.groupValues[3].uppercase()}" }
    s = CAP_AFTER_QE.replace(s) { "${it.groupValues[1]}${it.groupValues[2]}${it.groupValues[3].uppercase()}" }
    s = CAP_LINE_START.replace(s) { "${it.groupValues[1]}${it.groupValues[2].uppercase()}" }
    return s
}

package id.valviria.ai.text

// Sentence-boundary cleanup for AI replies. Pure and total — fixes only
// punctuation/capitalisation slips, never rewrites wording, and never throws.
// Like cleanReply, it changes how the reply is RENDERED, not what is stored.
// A comma glued to the next word ("satu,dua"); digits are left alone (decimal comma "1,5").
private val SPACE_AFTER_COMMA = Regex("""(\p{L},)(?=\p{L})""")

// Exactly two periods in a row (an ellipsis is left alone).
private val DOUBLE_DOT = Regex("""(?<!\.)\.\.(?!\.)""")

// A lower-case letter opening the sentence after "word. ": group 1 the word and its period,
// group 2 the spaces, group 3 the letter. The period must follow a letter or digit, so an
// ellipsis is not a sentence end here.
private val CAP_AFTER_PERIOD = Regex("""([\p{L}\d]\.)([ \t]+)(\p{Ll})""")

// The same after "?" and "!".
private val CAP_AFTER_QE = Regex("""([\p{L}\d][?!])([ \t]+)(\p{Ll})""")

// A lower-case letter opening a line: group 1 the indent, group 2 the letter.
private val CAP_LINE_START = Regex("""(?m)^([ \t]*)(\p{Ll})""")

// The same sentence (10+ characters, ending in . ! or ?) written twice or more in a row.
private val REPEATED_SENTENCE = Regex("""(?<![^\s])([^\s.!?][^.!?\n]{9,}[.!?])(?:[ \t]+\1)+""")

fun tidyReply(text: String): String {
    var s = SPACE_AFTER_COMMA.replace(text, "\$1 ")
    s = DOUBLE_DOT.replace(s, ".")
    s = REPEATED_SENTENCE.replace(s, "\$1")
    s = CAP_AFTER_PERIOD.replace(s) { "${it.groupValues[1]}${it.groupValues[2]}${it.groupValues[3].uppercase()}" }
    s = CAP_AFTER_QE.replace(s) { "${it.groupValues[1]}${it.groupValues[2]}${it.groupValues[3].uppercase()}" }
    s = CAP_LINE_START.replace(s) { "${it.groupValues[1]}${it.groupValues[2].uppercase()}" }
    return s
}

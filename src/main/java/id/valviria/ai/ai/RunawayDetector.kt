package id.valviria.ai.ai

/**
 * Watchdog for replies that fall into loops or ramble far past a useful answer.
 * [isRunaway] is evaluated on snapshots of the accumulating reply.
 */
const val MAX_REPLY_CHARS = 2500

/** True when the text is implausibly long OR its tail repeats a unit over and over. */
fun isRunaway(text: String): Boolean {
    if (text.length > MAX_REPLY_CHARS) return true
    return findTailRepeat(text) != null
}

/**
 * Returns a trimmed version of a runaway text: limited to the first
 * [MAX_REPLY_CHARS], with a repetition loop at the tail cut to a single copy.
 */
fun trimRunaway(text: String): String {
    // Length cut comes first, so the repeat is measured on the tail of the already-cut text.
    val base = if (text.length > MAX_REPLY_CHARS) text.take(MAX_REPLY_CHARS) else text
    val repeat = findTailRepeat(base)
    if (repeat == null) return base
    // Keep one occurrence; drop *extra* copies of the repeating unit.
    return base.dropLast(repeat.unitLength * (repeat.count - 1)).trimEnd()
}

/** A repeat anchored to the tail: a unit repeated back-to-back to the end. */
private data class Repeat(val unitLength: Int, val count: Int)

private const val TAIL_CHARS = 400
private const val MIN_REPEATED_CHARS = 80
private const val MIN_REPEATS = 4
private const val MIN_UNIT = 3
private const val MAX_UNIT = 60
private const val SENTENCE_LOOKBACK = 300

private val SENTENCE_END = charArrayOf('.', '!', '?', '\n')

/**
 * Finds a unit of MIN_UNIT..MAX_UNIT chars (non-blank, with at least 3 distinct
 * chars) repeated back-to-back from the end of the text, at least MIN_REPEATS
 * times and covering >= MIN_REPEATED_CHARS.
 */
private fun findTailRepeat(text: String): Repeat? {
    // Any qualifying repeat needs count * unitLen >= MIN_REPEATED_CHARS, so shorter text can never
    // match and the scan is skipped.
    if (text.length < MIN_REPEATED_CHARS) return null
    val tail = text.takeLast(TAIL_CHARS)
    // Units are tried shortest first and the first match wins. A loop of "abc" is reported with
    // unit 3, not 6 or 9, so trimming keeps the smallest single copy.
    for (unitLen in MIN_UNIT..MAX_UNIT) {
        if (unitLen > tail.length) break
        val unit = tail.takeLast(unitLen)
        // MIN_UNIT also serves as the distinct-character floor. "aaaa" or "abab" are skipped even
        // when long.
        if (unit.isBlank() || unit.toSet().size < MIN_UNIT) continue
        // How many times does `unit` repeat going backward from the end?
        var count = 0
        var pos = tail.length - unitLen
        // Steps back one unit at a time while each slot equals the final unit. count is bounded by
        // the tail, at most TAIL_CHARS / unitLen.
        while (pos >= 0 && tail.regionMatches(pos, unit, 0, unitLen)) {
            count++
            pos -= unitLen
        }
        // A 10-char unit needs 8 copies (80 chars). A 20-char unit passes at 4 copies; 3 copies of
        // 30 chars fail MIN_REPEATS.
        if (count >= MIN_REPEATS && count * unitLen >= MIN_REPEATED_CHARS) {
            return Repeat(unitLen, count)
        }
    }
    return null
}

/**
 * Trims trailing whitespace and, when the text does not end a sentence, cuts it
 * back to the last sentence end if that lies within [SENTENCE_LOOKBACK] chars.
 */
fun cutToSentenceEnd(text: String): String {
    var result = text.trimEnd()
    if (result.isEmpty()) return result
    if (result.last() !in SENTENCE_END) {
        val end = result.lastIndexOfAny(SENTENCE_END)
        // Cuts only if the last terminator is within 300 chars of the end, e.g. length 1000 with
        // '.' at 800. Otherwise the text is kept whole; end + 1 keeps the terminator.
        if (end >= 0 && result.length - end <= SENTENCE_LOOKBACK) {
            result = result.substring(0, end + 1).trimEnd()
        }
    }
    return result
}

/** [trimRunaway] followed by [cutToSentenceEnd]. */
fun trimRunawayV2(text: String): String = cutToSentenceEnd(trimRunaway(text))

/** True when the text only exceeds the length limit, without a repetition loop. */
fun isTooLong(text: String): Boolean =
    text.length > MAX_REPLY_CHARS && findTailRepeat(text.take(MAX_REPLY_CHARS)) == null

/** Notice shown when a reply is cut off for length rather than looping. */
const val NOTICE_TOO_LONG =
    "Jawaban dipotong karena sudah mencapai batas panjang di HP. Tekan Lanjutkan untuk meneruskan, atau minta bagian berikutnya."

/** Notice shown when an obvious repetition loop was stopped. */
const val NOTICE_REPEAT =
    "Jawaban dihentikan karena model mulai mengulang-ulang kata. Model kecil ini mungkin belum mengenal topik atau bahasa tersebut. Coba pertanyaan yang lebih sederhana."

package id.valviria.ai.text

/** Satu blok balasan: jenis, teks, penanda, dan awalan. */
data class ReplyBlock(val kind: BlockKind, val text: String, val marker: String = "", val lead: String = "")

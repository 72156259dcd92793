package id.valviria.ai.ai

/** Satu pola berulang: panjang unitnya dan jumlah pengulangan beruntun. */
private data class Repeat(val unitLength: Int, val count: Int)

package id.valviria.ai.ai

/** Seberapa cocok RAM perangkat untuk model: cukup / pas-pasan / terlalu kecil. */
enum class RamFit { Enough, Tight, TooSmall }

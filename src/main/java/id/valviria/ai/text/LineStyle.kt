package id.valviria.ai.text

/** Gaya baris: judul utama, sub-judul, isi, baris kosong, baris poin. */
enum class LineStyle { Heading, Sub, Body, Blank, Item }

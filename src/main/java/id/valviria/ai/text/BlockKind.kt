package id.valviria.ai.text

/** Jenis blok balasan: sampul, judul, bab, sub-bab, poin, poin bernomor, paragraf, jeda. */
enum class BlockKind { Cover, Title, Heading, Sub, Bullet, Numbered, Para, Spacer }

package id.valviria.ai.text

/**
 * One quick-start category: an icon, a label, a [prompt], and an optional
 * document [mode].
 */
data class WelcomeCategory(
    val icon: String,
    val label: String,
    val prompt: String,
    val mode: DocKind? = null,
)

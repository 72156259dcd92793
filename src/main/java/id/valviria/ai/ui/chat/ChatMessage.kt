package id.valviria.ai.ui.chat

// Satu pesan di gelembung: user, balasan valviria, atau petunjuk sistem.
data class ChatMessage(val id: Long, val kind: Kind, val text: String) {
    /**
     * Notice holds system hints, kept separate from user and assistant turns.
     */
    enum class Kind { User, Assistant, Notice }
}

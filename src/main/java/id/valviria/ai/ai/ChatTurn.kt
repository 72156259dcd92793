package id.valviria.ai.ai

/** A single turn in the conversation, passed to the engine as history. */
data class ChatTurn(val role: ChatRole, val text: String)

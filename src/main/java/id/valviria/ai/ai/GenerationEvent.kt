package id.valviria.ai.ai

/**
 * One step of a streamed reply: a piece of text, an error that ends the reply, or the end of a
 * reply that finished normally.
 */
sealed interface GenerationEvent {
    /** The next piece of the reply, appended to what came before. */
    data class Token(val text: String) : GenerationEvent

    /** The reply stopped; [message] says why. */
    data class Error(val message: String) : GenerationEvent

    /** The reply is complete. */
    data object Completed : GenerationEvent
}

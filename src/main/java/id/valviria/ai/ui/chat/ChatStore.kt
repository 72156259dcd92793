/*
 * Suspending operations that list, load, save and delete chats, each identified by a Long id.
 */
package id.valviria.ai.ui.chat

/** Persistence API for saved chats. */
interface ChatStore {
    suspend fun list(): List<ChatSummary>
    suspend fun load(id: Long): List<ChatMessage>?
    suspend fun save(id: Long, title: String, messages: List<ChatMessage>)
    suspend fun delete(id: Long)
}

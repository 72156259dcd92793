/*
 * A ChatStore that keeps nothing: list is empty, load returns null, save and delete do nothing.
 */
package id.valviria.ai.ui.chat

object NoopChatStore : ChatStore {
    override suspend fun list() = emptyList<ChatSummary>()
    override suspend fun load(id: Long) = null
    override suspend fun save(id: Long, title: String, messages: List<ChatMessage>) = Unit
    override suspend fun delete(id: Long) = Unit
}

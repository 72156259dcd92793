/*
 * Adapts a per-message content-type function to an index lookup over items for lazy lists.
 */
package id.valviria.ai.ui.chat

class ChatScreenItemContentType(
    private val contentType: (item: ChatMessage) -> Any?,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}

/*
 * Maps a list index to its message's key through the given function.
 */
package id.valviria.ai.ui.chat

class ChatScreenItemKey(
    private val key: (item: ChatMessage) -> Any,
    private val items: List<ChatMessage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}

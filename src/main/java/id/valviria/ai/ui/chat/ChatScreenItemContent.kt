/*
 * Draws one chat message as a lazy-list item lambda and reads live UI state on each recomposition
 * for the last-message and generating flags.
 */
package id.valviria.ai.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Row for one message; flags whether it is the last one in the conversation.
 */
class ChatScreenItemContent(
    private val items: List<ChatMessage>,
    private val viewModel: ChatViewModel,
    private val stateDelegate: State<ChatUiState>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val message = items[i]
        // The last message comes from the current state rather than items; if there are no
        // messages it is null, so no row is marked last.
        val lastMessage = stateDelegate.value.messages.lastOrNull()
        MessageRowWithActions(
            message,
            lastMessage != null && message.id == lastMessage.id,
            stateDelegate.value.isGenerating,
            { viewModel.send("Lanjutkan dari kalimat terakhir.") }
        )
    }
}

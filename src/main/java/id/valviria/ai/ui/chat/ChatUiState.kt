/*
 * Immutable chat screen state whose defaults describe no messages, no generation in progress and
 * no engine installed.
 */
package id.valviria.ai.ui.chat

import id.valviria.ai.ai.EngineStatus

data class ChatUiState(
    val messages: List<ChatMessage> = emptyList(),
    val isGenerating: Boolean = false,
    val engineStatus: EngineStatus = EngineStatus.NotInstalled,
    val modelMessage: String? = null,
    val chats: List<ChatSummary> = emptyList()
)

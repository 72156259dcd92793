/*
 * Holds a saved chat's id, title and last-update time for the chat list.
 */
package id.valviria.ai.ui.chat

data class ChatSummary(val id: Long, val title: String, val updatedAt: Long)

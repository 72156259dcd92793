/*
 * Marks who spoke each chat turn; the overflow retry keeps only the latest User turn.
 */
package id.valviria.ai.ai

enum class ChatRole { User, Assistant }

// Stand-in for the LiteRT-LM runtime (see Backend.kt): a conversation that streams replies.
package com.google.ai.edge.litertlm

import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * A conversation on a loaded model. There is no neural network behind it: the reply is worked
 * out from the message it is sent (its request line, its most frequent words, its length and,
 * for an image, the image file's size and dimensions) and streamed piece by piece with a short
 * pause between pieces. [cancelProcess] stops a stream that is running.
 */
class Conversation internal constructor(
    private val model: File,
    @Suppress("unused") private val config: ConversationConfig,
    private val vision: Boolean,
) : AutoCloseable {
    @Volatile private var cancelled = false
    @Volatile private var closed = false
    private var turns = 0

    fun sendMessageAsync(text: String): Flow<Message> = sendMessageAsync(Contents.of(text))

    fun sendMessageAsync(contents: Contents): Flow<Message> = flow {
        check(!closed) { "Conversation is closed" }
        cancelled = false
        turns++
        val reply = replyTo(contents)
        for (piece in PIECE.findAll(reply)) {
            if (cancelled || closed) break
            delay(PIECE_PAUSE_MS)
            emit(Message(Contents.of(piece.value)))
        }
    }

    fun cancelProcess() {
        cancelled = true
    }

    override fun close() {
        closed = true
    }

    private fun replyTo(contents: Contents): String {
        // Trailing paragraphs wholly in parentheses are notes to the model, not the request.
        val paragraphs = contents.toString().trim().split(Regex("""\n\s*\n"""))
            .map { it.trim() }.filter { it.isNotEmpty() }
            .dropLastWhile { it.startsWith("(") && it.endsWith(")") }
        val request = paragraphs.joinToString("\n\n")
        val focus = request.lines().lastOrNull { it.isNotBlank() }?.trim()?.take(FOCUS_CHARS).orEmpty()
        val words = WORD.findAll(request).map { it.value }.toList()
        val keywords = words.filter { it.length >= 4 }.map { it.lowercase() }
            .groupingBy { it }.eachCount().entries
            .sortedByDescending { it.value }.take(KEYWORDS).map { it.key }
        return buildString {
            append(focus.ifEmpty { "(kosong)" }).append("\n\n")
            append("- Panjang pesan: ${words.size} kata, ${request.length} karakter\n")
            if (keywords.isNotEmpty()) append("- Kata utama: ${keywords.joinToString(", ")}\n")
            contents.contents.filterIsInstance<Content.ImageFile>().forEach { append("- ${describeImage(it)}\n") }
            append("- Giliran ke-$turns pada model ${model.name} (${model.length()} byte)")
        }
    }

    private fun describeImage(image: Content.ImageFile): String {
        if (!vision) throw IllegalStateException("Vision backend is not configured for this engine")
        val file = File(image.absolutePath)
        if (!file.isFile) throw IOException("Image file not found: ${image.absolutePath}")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Image could not be decoded: ${file.name}")
        return "Gambar ${file.name}: ${bounds.outWidth} x ${bounds.outHeight} piksel, ${file.length()} byte"
    }

    private companion object {
        const val PIECE_PAUSE_MS = 25L
        const val FOCUS_CHARS = 200
        const val KEYWORDS = 3
        // A piece is one word with the whitespace before it.
        val PIECE = Regex("""\s*\S+""")
        val WORD = Regex("""\p{L}+""")
    }
}

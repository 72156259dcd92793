// Stand-in for the LiteRT-LM runtime (see Backend.kt): message parts and messages.
package com.google.ai.edge.litertlm

/** One part of a message: text, or an image file on disk. */
sealed class Content {
    data class Text(val text: String) : Content()

    data class ImageFile(val absolutePath: String) : Content()
}

/** The parts of one message, in order. */
class Contents private constructor(val contents: List<Content>) {
    override fun toString(): String =
        contents.filterIsInstance<Content.Text>().joinToString("") { it.text }

    companion object {
        fun of(text: String): Contents = Contents(listOf(Content.Text(text)))

        fun of(vararg contents: Content): Contents = Contents(contents.toList())
    }
}

/** A streamed piece of the model's reply; [toString] is its text. */
class Message(val contents: Contents) {
    override fun toString(): String = contents.toString()
}

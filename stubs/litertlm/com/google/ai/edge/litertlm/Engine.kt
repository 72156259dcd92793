// Stand-in for the LiteRT-LM runtime (see Backend.kt): the engine that loads a model file.
package com.google.ai.edge.litertlm

import java.io.File
import java.io.IOException

/**
 * Loads the model file named in [engineConfig]. [initialize] opens and reads the file, so a missing
 * or unreadable file fails here with a message, as it does in the real runtime; a GPU backend fails
 * because this machine has no GPU delegate.
 */
class Engine(val engineConfig: EngineConfig) : AutoCloseable {
    @Volatile private var model: File? = null

    val isInitialized: Boolean get() = model != null

    fun initialize() {
        val file = File(engineConfig.modelPath)
        if (!file.isFile) throw IOException("Model file not found: ${file.absolutePath}")
        if (!file.canRead()) throw IOException("Model file is not readable: ${file.absolutePath}")
        for (backend in listOfNotNull(engineConfig.backend, engineConfig.visionBackend)) {
            if (backend is Backend.GPU) throw IllegalStateException("GPU backend is not available on this device")
        }
        // Reading the head of the file proves it can be opened, like the runtime's own header read.
        val head = ByteArray(HEADER_BYTES)
        val read = file.inputStream().use { it.read(head) }
        if (read <= 0) throw IOException("Model file is empty: ${file.absolutePath}")
        model = file
    }

    fun createConversation(conversationConfig: ConversationConfig = ConversationConfig()): Conversation {
        val file = model ?: throw IllegalStateException("Engine is not initialized")
        return Conversation(file, conversationConfig, engineConfig.visionBackend != null)
    }

    override fun close() {
        model = null
    }

    private companion object {
        const val HEADER_BYTES = 64
    }
}

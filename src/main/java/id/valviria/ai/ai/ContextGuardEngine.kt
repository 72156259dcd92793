package id.valviria.ai.ai

import java.io.InputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow

/**
 * Decorator that makes the inner engine's context-window overflow recoverable.
 *
 * When the prompt overflows before the model has produced a token, the earlier
 * conversation is dropped and the request is retried once with only the latest
 * user turn. If tokens were already streamed, or the retry overflows as well,
 * a single "context full" error is emitted instead.
 */
class ContextGuardEngine(
    private val inner: InferenceEngine,
) : InferenceEngine {

    override val status: StateFlow<EngineStatus>
        get() = inner.status

    override fun generate(history: List<ChatTurn>): Flow<GenerationEvent> =
        guarded(history) { h -> inner.generate(h) }

    override fun generateWithImage(
        history: List<ChatTurn>,
        imagePath: String,
    ): Flow<GenerationEvent> =
        guarded(history) { h -> inner.generateWithImage(h, imagePath) }

    private fun guarded(
        history: List<ChatTurn>,
        source: (List<ChatTurn>) -> Flow<GenerationEvent>,
    ): Flow<GenerationEvent> = flow {
        var sawToken = false
        var overflow = false
        source(history).collect { event ->
            when (event) {
                is GenerationEvent.Error -> {
                    // Overflow errors are held back, not forwarded. Whether to retry is decided
                    // only after the first stream ends.
                    if (isContextOverflow(event.message)) overflow = true else emit(event)
                }
                is GenerationEvent.Token -> {
                    sawToken = true
                    emit(event)
                }
                else -> emit(event)
            }
        }

        if (!overflow) return@flow
        val latestUser = history.lastOrNull { it.role == ChatRole.User }
        // A retry is skipped if tokens were already shown, since a second answer would be appended
        // to the partial one. It is also skipped if the history holds one turn or less, because
        // the retry would send the same prompt again.
        if (sawToken || latestUser == null || history.size <= 1) {
            emit(GenerationEvent.Error(CONTEXT_FULL_MESSAGE))
            return@flow
        }

        // Retry once from a fresh, minimal context instead of clearing the user's
        // conversation. The note marks the smaller memory window in the answer
        // without inserting it into the model-visible prompt or chat history.
        var retryError = false
        var emittedNote = false
        // The retry runs once. Only an overflow in it becomes the context-full error. Other errors
        // pass through.
        source(listOf(latestUser)).collect { event ->
            when (event) {
                is GenerationEvent.Error -> {
                    if (isContextOverflow(event.message)) retryError = true else emit(event)
                }
                is GenerationEvent.Token -> {
                    // The note is emitted just before the first retry token, so a retry that
                    // yields no tokens shows no note.
                    if (!emittedNote) {
                        emittedNote = true
                        emit(GenerationEvent.Token(CONTEXT_NOTE))
                    }
                    emit(event)
                }
                else -> emit(event)
            }
        }
        if (retryError) emit(GenerationEvent.Error(CONTEXT_FULL_MESSAGE))
    }

    override suspend fun installModel(open: () -> InputStream?, totalBytes: Long?) =
        inner.installModel(open, totalBytes)

    override suspend fun removeModel() = inner.removeModel()
}

/**
 * Matches the engine's error texts case-insensitively. A null message never counts as an overflow.
 */
fun isContextOverflow(message: String?): Boolean {
    val lower = message?.lowercase() ?: return false
    return "exceeds available state" in lower ||
        "prefill input length" in lower ||
        "remaining capacity" in lower
}

const val CONTEXT_NOTE =
    "Catatan: percakapan sebelumnya dilepas dari memori agar muat.\n\n"

const val CONTEXT_FULL_MESSAGE =
    "Memori model di HP penuh: pesan atau dokumen ini terlalu panjang. " +
        "Tekan + Baru, lalu kirim bagian yang lebih pendek."

package id.valviria.ai.ai

import java.io.InputStream

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf

/**
 * Generates a streaming reply from the on-device model.
 *
 * [generate] consumes full chat history each call. See [GenerationEvent] for the
 * streaming contract.
 */
interface InferenceEngine {
    /** Current lifecycle state, for the UI to render install/progress/ready. */
    val status: StateFlow<EngineStatus>

    /**
     * Stream a reply to the last user turn in [history].
     *
     * @param history full conversation so far (user + assistant turns), oldest first.
     * @return flow of [GenerationEvent]s.
     */
    fun generate(history: List<ChatTurn>): Flow<GenerationEvent>

    /**
     * Stream a reply to the last turn in [history] about the image at [imagePath].
     * Engines without vision support return a single Error by default.
     */
    fun generateWithImage(history: List<ChatTurn>, imagePath: String): Flow<GenerationEvent> =
        flowOf(GenerationEvent.Error("Mesin ini belum mendukung gambar."))

    /**
     * Install the model from a local file the user picked ([open] returns a fresh
     * stream of those bytes; [totalBytes] is the size when known, for progress).
     * Default: fails with [UnsupportedOperationException]. Returns success/failure.
     */
    suspend fun installModel(open: () -> InputStream?, totalBytes: Long?): Result<Unit> =
        Result.failure(UnsupportedOperationException("Mesin ini tidak mendukung pemasangan model."))

    /**
     * Hapus model yang terpasang dari perangkat, agar nanti bisa diganti dengan model
     * lain lewat [installModel]. Default: tidak berbuat apa.
     */
    suspend fun removeModel() {}
}

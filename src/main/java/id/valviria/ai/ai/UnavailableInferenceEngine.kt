/*
 * Implements InferenceEngine as a fixed stub: status stays NotInstalled because nothing updates
 * the backing flow, and each generate call ignores the history and emits a single Error event.
 */
package id.valviria.ai.ai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf

/** Stub: the real on-device model engine is not available in this build. */
class UnavailableInferenceEngine : InferenceEngine {
    private val _status = MutableStateFlow<EngineStatus>(EngineStatus.NotInstalled)
    override val status: StateFlow<EngineStatus> = _status.asStateFlow()

    override fun generate(history: List<ChatTurn>): Flow<GenerationEvent> = flowOf(
        GenerationEvent.Error("Mesin AI belum tersedia pada versi ini."),
    )
}

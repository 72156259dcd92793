package id.valviria.ai.ai

/** Lifecycle of the on-device model, as shown to the UI. */
sealed interface EngineStatus {
    /** No model file present yet. */
    data object NotInstalled : EngineStatus

    /** Downloading the model file; [progress] in 0f..1f. */
    data class Downloading(val progress: Float) : EngineStatus

    /** Installing the model from a local file; [progress] in 0f..1f. */
    data class Installing(val progress: Float) : EngineStatus

    /** Bringing the already-downloaded model up into memory. */
    data object Loading : EngineStatus

    /** Model is loaded and ready to generate. */
    data object Ready : EngineStatus

    /** The model cannot run on this device; [reason] says why. */
    data class Incompatible(val reason: String) : EngineStatus

    /**
     * Something went wrong; [message] is the text shown. This is separate from Incompatible, which
     * covers devices the model cannot run on.
     */
    data class Failed(val message: String) : EngineStatus
}

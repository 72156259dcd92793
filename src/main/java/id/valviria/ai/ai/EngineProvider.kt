package id.valviria.ai.ai

import android.content.Context

/**
 * Process-wide holder of the single inference engine: a LiteRT engine bound to
 * the application context, wrapped in [ContextGuardEngine].
 */
object EngineProvider {
    @Volatile
    private var instance: InferenceEngine? = null

    fun get(context: Context): InferenceEngine =
        instance ?: synchronized(this) {
            instance ?: ContextGuardEngine(
                LiteRtInferenceEngine(context.applicationContext),
            ).also { instance = it }
        }
}

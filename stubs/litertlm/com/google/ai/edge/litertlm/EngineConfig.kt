// Stand-in for the LiteRT-LM runtime (see Backend.kt): the engine settings LiteRtInferenceEngine passes.
package com.google.ai.edge.litertlm

/** Model file to load, its main backend and, for image input, the vision backend. */
data class EngineConfig(
    val modelPath: String,
    val backend: Backend = Backend.CPU(),
    val visionBackend: Backend? = null,
)

/** Sampling settings of a conversation. */
data class SamplerConfig(
    val topK: Int,
    val topP: Double,
    val temperature: Double,
)

/** Settings of a new conversation: its system instruction and sampler. */
data class ConversationConfig(
    val systemInstruction: Contents? = null,
    val samplerConfig: SamplerConfig? = null,
)

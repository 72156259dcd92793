// Stand-in for the LiteRT-LM runtime (com.google.ai.edge.litertlm, Maven artifact litertlm-android).
// The real runtime is native Android code (bionic .so libraries) that cannot load on this machine's
// JVM, so these few classes take its place with only the members LiteRtInferenceEngine calls. The
// app's engine code runs unchanged on top of them.
package com.google.ai.edge.litertlm

/** Where the model runs. Only the CPU backend is available in this stand-in. */
sealed class Backend {
    class CPU : Backend()

    /** Asking for it makes [Engine.initialize] fail: there is no GPU delegate here. */
    class GPU : Backend()

    override fun toString(): String = javaClass.simpleName
}

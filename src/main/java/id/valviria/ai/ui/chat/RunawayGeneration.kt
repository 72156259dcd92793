package id.valviria.ai.ui.chat

import java.util.concurrent.CancellationException

/** Dibatalkan karena jawaban model mengulang-ulang. */
internal class RunawayGeneration : CancellationException("Jawaban model mengulang-ulang")

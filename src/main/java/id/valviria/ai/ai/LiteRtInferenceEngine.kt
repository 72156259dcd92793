package id.valviria.ai.ai

import android.content.Context
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.SamplerConfig
import id.valviria.ai.text.buildSystemInstructionV4
import id.valviria.ai.text.withLanguageReminder
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [InferenceEngine] backed by the LiteRT-LM runtime.
 *
 * [installModel] copies a user-picked `.litertlm` file (with progress) and then
 * loads the engine. [generate] and [generateWithImage] stream replies through
 * the LiteRT-LM Kotlin API.
 */
class LiteRtInferenceEngine(
    private val appContext: Context
) : InferenceEngine {

    private val modelFile = File(appContext.filesDir, "models/model.litertlm")
    /**
     * SupervisorJob keeps a failed load from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var engine: Engine? = null
    private var conversation: Conversation? = null

    /**
     * Starts as Loading when a file exists because init immediately launches load() for it.
     */
    private val _status = MutableStateFlow<EngineStatus>(
        if (modelFile.exists()) EngineStatus.Loading else EngineStatus.NotInstalled
    )
    override val status: StateFlow<EngineStatus> = _status.asStateFlow()

    // Serializes engine initialization, close, and conversation creation.
    // It is not held while collecting the output Flow, so a stop can land at
    // any time.
    private val lock = Mutex()

    // Number of turns synced into [conversation]; -1 means "no valid synced
    // conversation, rebuild from a replay on the next send".
    @Volatile private var processedTurns = -1

    init {
        if (modelFile.exists()) scope.launch { load() }
    }

    /**
     * Does nothing when an engine is already loaded; unload() must run first to reload.
     */
    private suspend fun load() = lock.withLock {
        if (engine != null) return@withLock
        _status.value = EngineStatus.Loading
        try {
            val cfg = EngineConfig(
                modelPath = modelFile.absolutePath,
                backend = Backend.CPU()
            )
            engine = Engine(cfg).apply { initialize() }
            _status.value = EngineStatus.Ready
        } catch (c: CancellationException) {
            throw c
        } catch (throwable: Throwable) {
            _status.value = EngineStatus.Failed(throwable.message ?: throwable.javaClass.simpleName)
        }
    }

    /**
     * Each close is wrapped separately so one failure cannot stop the references from being
     * cleared.
     */
    private suspend fun unload() = lock.withLock {
        runCatching { conversation?.close() }
        runCatching { engine?.close() }
        conversation = null
        engine = null
        processedTurns = -1
    }

    override suspend fun installModel(open: () -> InputStream?, totalBytes: Long?): Result<Unit> =
        withContext(Dispatchers.IO) {
            val dir = modelFile.parentFile
                ?: return@withContext Result.failure(IOException("Folder model tidak valid"))
            val tmp = File(dir, "model.litertlm.tmp")
            try {
                // Closes the engine first so the model file is not in use while it is replaced.
                // From here on no engine is loaded, even if the copy fails.
                unload()
                dir.mkdirs()
                val input = open() ?: run { restoreStatus(); return@withContext Result.failure(IOException("Berkas tidak dapat dibuka")) }
                input.use { source ->
                    tmp.outputStream().use { sink ->
                        val buffer = ByteArray(64 * 1024)
                        var copied = 0L
                        while (true) {
                            val read = source.read(buffer)
                            if (read < 0) break
                            sink.write(buffer, 0, read)
                            copied += read
                            // Without a usable total, progress stays at 0. The clamp keeps
                            // progress at 1 when the stream turns out longer than totalBytes.
                            val fraction = if (totalBytes != null && totalBytes > 0) {
                                (copied.toFloat() / totalBytes).coerceIn(0f, 1f)
                            } else 0f
                            _status.value = EngineStatus.Installing(fraction)
                            // Checked after each 64 KiB chunk so a cancel stops the copy promptly;
                            // the catch below deletes the partial tmp file.
                            ensureActive()
                        }
                    }
                }
                // Reject obviously wrong files before swapping them in.
                if (tmp.length() < MIN_MODEL_BYTES) {
                    tmp.delete()
                    restoreStatus()
                    return@withContext Result.failure(
                        IOException("Berkas terlalu kecil untuk sebuah model (salah pilih berkas?)")
                    )
                }
                // The old file is removed before the rename, so a failed rename leaves no model
                // and the status becomes NotInstalled.
                if (modelFile.exists()) modelFile.delete()
                if (!tmp.renameTo(modelFile)) {
                    tmp.delete()
                    restoreStatus()
                    return@withContext Result.failure(IOException("Gagal menyimpan model"))
                }
                // load() does not throw on a bad model; the outcome is read from the status below.
                load()
                // load() surfaces a bad/corrupt model as Failed rather than a
                // thrown exception; report that back to the caller.
                val s = _status.value
                if (s is EngineStatus.Failed) {
                    Result.failure(IOException("Berkas tersalin, tetapi model gagal dimuat: ${s.message}"))
                } else {
                    Result.success(Unit)
                }
            } catch (c: CancellationException) {
                tmp.delete()
                restoreStatus()
                throw c // keep the coroutine cancelled
            } catch (e: Throwable) {
                tmp.delete()
                restoreStatus()
                Result.failure(IOException(e.message ?: "Gagal menyalin berkas (ruang penyimpanan penuh?)"))
            }
        }

    /**
     * Only called after unload(), so an old file that is still present has no engine loaded.
     */
    private fun restoreStatus() {
        // A previous model file may still be on disk; load it again rather than
        // report it as not installed.
        if (modelFile.exists()) scope.launch { load() }
        else _status.value = EngineStatus.NotInstalled
    }

    override suspend fun removeModel() {
        withContext(Dispatchers.IO) {
            unload()
            modelFile.delete()
            _status.value = EngineStatus.NotInstalled
        }
    }

    override fun generate(history: List<ChatTurn>): Flow<GenerationEvent> = flow {
        // The latest user turn in history is the one being answered.
        val userText = history.lastOrNull { it.role == ChatRole.User }?.text
        if (userText == null) {
            emit(GenerationEvent.Error("Tidak ada pesan untuk dijawab."))
            return@flow
        }

        // Phase 1 (under lock): grab the live engine and make sure [conversation]
        // is in sync with [history]. Rebuild it when there is none or the synced
        // turn count no longer matches [history]; after a rebuild [promptToSend]
        // is the full replay prompt instead of only the latest user turn. The
        // lock is released before collecting so a stop can land anytime.
        var promptToSend: String = userText
        val conv = lock.withLock {
            val e = engine ?: return@withLock null
            // Rebuild whenever the turn count drifts. After a reply to a one-turn history,
            // processedTurns is 2. The next history of user, reply and new user has size 3, and 3
            // - 1 = 2, so the conversation is reused. Any other shape of history forces a replay.
            if (conversation == null || (history.size - 1) != processedTurns) {
                runCatching { conversation?.close() }
                conversation = e.createConversation(
                    ConversationConfig(
                        systemInstruction = Contents.of(buildSystemInstructionV4(SYSTEM_INSTRUCTION, history)),
                        samplerConfig = SamplerConfig(topK = 40, topP = 0.95, temperature = 0.8)
                    )
                )
                // A fresh conversation holds none of the earlier turns, so the whole history is
                // replayed instead of only the latest user text.
                promptToSend = buildReplayPrompt(history)
            }
            conversation
        }

        if (conv == null) {
            emit(GenerationEvent.Error("Model belum dimuat."))
            return@flow
        }

        try {
            // Phase 2 (no lock): stream the reply as tokens.
            conv.sendMessageAsync(promptToSend.withLanguageReminder(history)).collect { message ->
                emit(GenerationEvent.Token(message.toString()))
            }
            // Completed normally: the user turn and the reply are now part of the conversation.
            processedTurns = history.size + 1
            emit(GenerationEvent.Completed)
        } catch (c: CancellationException) {
            // User stopped. Mark the conversation stale (next send rebuilds),
            // ask the engine to stop, then rethrow so cancellation propagates.
            processedTurns = -1
            // Wrapped so a failure here cannot replace the cancellation being rethrown.
            runCatching { conv.cancelProcess() }
            throw c
        } catch (t: Throwable) {
            // A partial reply leaves the conversation out of step with history, so it is marked
            // stale.
            processedTurns = -1
            emit(GenerationEvent.Error(t.message ?: "Mesin AI berhenti tiba-tiba."))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Ensures an engine with a vision backend is loaded. Tries the GPU vision
     * backend first, then CPU; if neither works, reloads the plain text engine.
     * Returns true once an engine that can accept images is ready.
     */
    private suspend fun ensureVision(): Boolean = lock.withLock {
        // Compared by identity, so only the engine created with a vision backend counts. A text
        // engine loaded later never matches.
        if (engine != null && engine === visionEngine) return@withLock true
        if (!modelFile.exists()) return@withLock false
        runCatching { conversation?.close() }
        runCatching { engine?.close() }
        conversation = null
        engine = null
        processedTurns = -1
        _status.value = EngineStatus.Loading
        // The main backend stays CPU in every attempt. Only the vision backend varies, with GPU
        // tried before CPU.
        for (visionBackend in listOf<() -> Backend>({ Backend.GPU() }, { Backend.CPU() })) {
            try {
                engine = Engine(EngineConfig(modelFile.absolutePath, Backend.CPU(), visionBackend())).also { it.initialize() }
                visionEngine = engine
                _status.value = EngineStatus.Ready
                return@withLock true
            } catch (c: CancellationException) {
                throw c
            } catch (_: Throwable) {
                // Try the next backend (or give up).
            }
        }
        // Both vision attempts failed. A plain text engine is reloaded so text chat keeps working,
        // but the result is still false.
        try {
            engine = Engine(EngineConfig(modelFile.absolutePath, Backend.CPU())).also { it.initialize() }
            _status.value = EngineStatus.Ready
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            _status.value = EngineStatus.Failed(e.message ?: e.javaClass.simpleName)
        }
        false
    }

    /**
     * Kept only for the identity check in ensureVision. It is never cleared, so it may point at a
     * closed engine; that is harmless because the check also needs engine to be non-null.
     */
    private var visionEngine: Engine? = null

    override fun generateWithImage(
        history: List<ChatTurn>,
        imagePath: String
    ): Flow<GenerationEvent> = flow {
        val userText = history.lastOrNull { it.role == ChatRole.User }?.text
        if (userText == null) {
            emit(GenerationEvent.Error("Tidak ada pertanyaan untuk gambar ini."))
            return@flow
        }
        if (!ensureVision()) {
            emit(GenerationEvent.Error("Model ini belum bisa membaca gambar di HP ini. Pertanyaan teks tetap bisa dipakai."))
            return@flow
        }
        val conv = lock.withLock {
            val e = engine ?: return@withLock null
            // Each image request starts a fresh conversation, so earlier text context is dropped
            // apart from what the system instruction carries.
            runCatching { conversation?.close() }
            e.createConversation(
                ConversationConfig(
                    systemInstruction = Contents.of(buildSystemInstructionV4(SYSTEM_INSTRUCTION, history)),
                    samplerConfig = SamplerConfig(topK = 40, topP = 0.95, temperature = 0.8)
                )
            ).also {
                conversation = it
                processedTurns = -1 // a fresh multimodal conversation is not text-synced
            }
        }
        if (conv == null) {
            emit(GenerationEvent.Error("Model belum dimuat."))
            return@flow
        }
        try {
            val contents = Contents.of(
                Content.ImageFile(imagePath),
                Content.Text(userText.withLanguageReminder(history))
            )
            conv.sendMessageAsync(contents).collect { message ->
                emit(GenerationEvent.Token(message.toString()))
            }
            // The image turn is not counted, so the next text send rebuilds through a replay.
            processedTurns = -1
            emit(GenerationEvent.Completed)
        } catch (c: CancellationException) {
            processedTurns = -1
            runCatching { conv.cancelProcess() }
            throw c
        } catch (t: Throwable) {
            processedTurns = -1
            emit(GenerationEvent.Error(t.message ?: "Mesin AI berhenti saat membaca gambar."))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * MIN_MODEL_BYTES is 20 MiB, that is 20,971,520 bytes.
     */
    private companion object {
        // Files smaller than this are rejected as not being a model.
        const val MIN_MODEL_BYTES = 20L * 1024 * 1024

        const val SYSTEM_INSTRUCTION =
            "You are Valviria AI, a helpful assistant that runs offline on the " +
            "user's phone. Always reply in the same language as the user's " +
            "latest message. If the user writes in Indonesian, reply in " +
            "natural Indonesian (Bahasa Indonesia). If the user writes in " +
            "English, reply in English. Do not switch languages unless the " +
            "user does. Keep answers clear and well organized. Answer every " +
            "new message with a new, relevant answer; never repeat an earlier " +
            "reply. If you are not sure about something, say so instead of " +
            "inventing facts."
    }
}

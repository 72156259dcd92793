/*
 * Runs the chat screen: it keeps one ChatUiState in a StateFlow and adds user, assistant and
 * notice messages to it. Each send path (plain text, document attachment, image, sectioned
 * document) records the user message first, then checks the blocking notice and engine readiness,
 * and only then launches one generation job. That job streams engine tokens into an empty
 * assistant bubble, cleans the whole text after each token and checks it for runaway output. When
 * the job ends the isGenerating flag is cleared and the conversation is saved under chatId through
 * the ChatStore. History actions swap chatId and the message list; most of them do nothing while a
 * generation is running.
 */
package id.valviria.ai.ui.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import id.valviria.ai.ai.ChatRole
import id.valviria.ai.ai.ChatTurn
import id.valviria.ai.ai.EngineProvider
import id.valviria.ai.ai.EngineStatus
import id.valviria.ai.ai.GenerationEvent
import id.valviria.ai.ai.NOTICE_REPEAT
import id.valviria.ai.ai.NOTICE_TOO_LONG
import id.valviria.ai.ai.InferenceEngine
import id.valviria.ai.ai.ModelTier
import id.valviria.ai.ai.chatBlockedReason
import id.valviria.ai.ai.isRunaway
import id.valviria.ai.ai.isTooLong
import id.valviria.ai.ai.trimRunawayV2
import id.valviria.ai.text.DocPlan
import id.valviria.ai.text.buildDocumentPrompt
import id.valviria.ai.text.buildSectionPrompt
import id.valviria.ai.text.buildSections
import id.valviria.ai.text.cleanStreamingReply
import id.valviria.ai.text.docRequestMessage
import id.valviria.ai.ui.model.activePlanForModels
import java.io.InputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The store defaults to NoopChatStore, and blockedNotice defaults to a lambda that returns null,
 * so by default no send is ever blocked by quota or plan.
 */
class ChatViewModel(
    private val engine: InferenceEngine,
    internal val store: ChatStore = NoopChatStore,
    /** Cek pembatas kuota+paket; null = boleh, selain itu teks pemberitahuan untuk pengguna. */
    private val blockedNotice: () -> String? = { null },
) : ViewModel() {

    // The initial engineStatus is read synchronously, so the first state already shows the real
    // status before the collector started in init delivers anything.
    internal val _state = MutableStateFlow(ChatUiState(engineStatus = engine.status.value))
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    // Counter for message ids; it only grows, so every bubble added during this ViewModel's life
    // gets a distinct id.
    private var nextId = 0L
    // Holds only the most recently launched generation; stopGeneration and newChat cancel through
    // it.
    private var generationJob: Job? = null
    // Must stay declared above chatId, because initializers run top to bottom. If chatId came
    // first, freshChatId would set lastChatId, and this `= 0L` initializer would then reset it to
    // zero.
    private var lastChatId = 0L
    private var chatId = freshChatId()

    init {
        // Mirrors every engine status change into the UI state for as long as viewModelScope
        // lives.
        viewModelScope.launch {
            engine.status.collect { status ->
                _state.update { it.copy(engineStatus = status) }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Percakapan
    // ---------------------------------------------------------------------------------------

    fun send(rawText: String) {
        val text = rawText.trim()
        if (text.isEmpty()) return                     // pesan kosong diabaikan
        // A second send while a reply is streaming is dropped, not queued.
        if (_state.value.isGenerating) return          // satu giliran sekali jalan

        // The user message is shown before the gates, so a blocked or unready send still shows the
        // text followed by a notice.
        addMessage(ChatMessage.Kind.User, text)

        // Pembatas kuota+paket
        blockedNotice()?.let { notice ->
            addMessage(ChatMessage.Kind.Notice, notice)
            // This return leaves send itself, so no generation starts when a notice is returned.
            return
        }

        // Gerbang kesiapan mesin — nyatakan status nyata, jangan diam, jangan crash
        when (val status = engine.status.value) {
            is EngineStatus.Ready -> Unit
            else -> {
                addMessage(ChatMessage.Kind.Notice, noticeFor(status))
                return
            }
        }

        // Riwayat untuk model: seluruh percakapan; giliran user terakhir memakai prompt dokumen bila ada
        val prior = _state.value.messages
            .filter { it.kind != ChatMessage.Kind.Notice && it.text.isNotEmpty() }
            .map {
                // Notices and empty-text messages are skipped, and every non-User kind becomes an
                // Assistant turn. The user message just added is included as the last turn.
                ChatTurn(
                    if (it.kind == ChatMessage.Kind.User) ChatRole.User else ChatRole.Assistant,
                    it.text,
                )
            }
        // If a document prompt is pending, it replaces the text of the last user turn, so the
        // model sees the document while the chat shows only the file name.
        val history = withPendingDocument(prior)

        // The empty bubble is added after the history is built, so it is never sent to the model.
        val assistantId = addMessage(ChatMessage.Kind.Assistant, "")
        // The flag is set before launching, so a send arriving before the coroutine starts already
        // sees isGenerating.
        _state.update { it.copy(isGenerating = true) }
        generationJob = viewModelScope.launch {
            try {
                try {
                    // Only RunawayGeneration is caught inside; cancellation and other exceptions
                    // go straight to the finally block.
                    engine.generate(history).collect { event ->
                        when (event) {
                            is GenerationEvent.Token -> {
                                appendToMessage(assistantId, event.text)
                                // The cleaner runs on the whole accumulated text after every
                                // token, and the runaway check that follows sees the cleaned text.
                                polishMessage(assistantId)
                                // Pelindung loop: hentikan bila model mulai mengulang-ulang.
                                if (isRunaway(currentText(assistantId))) throw RunawayGeneration()
                            }
                            // Completed needs no work because the finally block clears the flag
                            // and saves; an Error event drops the bubble if it is still empty and
                            // adds a notice.
                            GenerationEvent.Completed -> Unit
                            is GenerationEvent.Error -> failGeneration(assistantId, event.message)
                        }
                    }
                } catch (runaway: RunawayGeneration) {
                    // The length check happens before trimming, because trimming shortens the text
                    // and would change which notice is chosen.
                    val tooLong = isTooLong(currentText(assistantId))
                    _state.update { s ->
                        s.copy(messages = s.messages.map {
                            if (it.id == assistantId) it.copy(text = trimRunawayV2(it.text)) else it
                        })
                    }
                    addMessage(
                        ChatMessage.Kind.Notice,
                        if (tooLong) NOTICE_TOO_LONG
                        else NOTICE_REPEAT,
                    )
                }
            } finally {
                // Runs after normal completion, runaway stop, error and cancellation, so the flag
                // is always cleared and a save is always attempted.
                _state.update { it.copy(isGenerating = false) }
                saveCurrent()
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Pemasangan model — sumber data model disuntikkan sebagai aliran input.
    // ---------------------------------------------------------------------------------------

    fun installModel(open: () -> InputStream?, totalBytes: Long?) {
        if (_state.value.isGenerating) return
        // Clears the previous result text so a stale success or failure message is not shown
        // during the new install.
        _state.update { it.copy(modelMessage = null) }
        viewModelScope.launch {
            // The success or failure message is set only after the install coroutine returns; a
            // null exception message becomes "tidak diketahui".
            engine.installModel(open, totalBytes)
                .onSuccess { _state.update { it.copy(modelMessage = "Model terpasang dan dimuat.") } }
                .onFailure { e -> _state.update { it.copy(modelMessage = "Gagal memasang model: ${e.message ?: "tidak diketahui"}") } }
        }
    }

    fun removeModel() {
        // Removal is refused while a reply is streaming.
        if (_state.value.isGenerating) return
        viewModelScope.launch {
            engine.removeModel()
            _state.update { it.copy(modelMessage = "Model dihapus dari HP.") }
        }
    }

    fun clearModelMessage() { _state.update { it.copy(modelMessage = null) } }

    // ---------------------------------------------------------------------------------------
    // Riwayat — tiap percakapan tersimpan; buka untuk lanjut, hapus untuk buang
    // ---------------------------------------------------------------------------------------

    /** Mulai percakapan baru. */
    fun newChat() {
        // Cancellation is not immediate, so the old job's finally block runs later. By then chatId
        // and messages have changed, and its saveCurrent finds no assistant message and returns.
        generationJob?.cancel()
        // Saves under the old chatId before a new id is taken.
        saveCurrent()
        chatId = freshChatId()
        // isGenerating is cleared here at once, without waiting for the cancelled job.
        _state.update { it.copy(messages = emptyList(), isGenerating = false) }
    }

    /** Buka percakapan lama. */
    fun openChat(id: Long) {
        if (_state.value.isGenerating) return
        viewModelScope.launch {
            // A load that throws or returns null leaves chatId and the visible messages unchanged.
            val saved = runCatching { store.load(id) }.getOrNull() ?: return@launch
            chatId = id
            // id bubble baru agar tetap unik
            val restored = saved.map { it.copy(id = nextId++) }
            _state.update { it.copy(messages = restored) }
        }
    }

    fun deleteChat(id: Long) {
        viewModelScope.launch {
            // A failed delete is ignored, and the history list is refreshed anyway.
            runCatching { store.delete(id) }
            // The visible chat is reset only when the deleted chat is the open one and nothing is
            // streaming.
            if (id == chatId && !_state.value.isGenerating) {
                chatId = freshChatId()
                _state.update { it.copy(messages = emptyList()) }
            }
            refreshHistory()
        }
    }

    fun refreshHistory() {
        viewModelScope.launch {
            // A failing store shows an empty history list, not an error.
            val list = runCatching { store.list() }.getOrDefault(emptyList())
            _state.update { it.copy(chats = list) }
        }
    }

    /** Simpan percakapan aktif (hanya bila sudah ada jawaban model). */
    private fun saveCurrent() {
        // Notices and empty bubbles are never stored.
        val msgs = _state.value.messages.filter {
            it.kind != ChatMessage.Kind.Notice && it.text.isNotEmpty()
        }
        // A conversation with only user messages, such as a blocked or unready send, is not saved.
        if (msgs.none { it.kind == ChatMessage.Kind.Assistant }) return
        val firstUser = msgs.firstOrNull { it.kind == ChatMessage.Kind.User } ?: return
        // The title is the first line of the first user message, trimmed and cut to 40 characters.
        // For "📎 laporan.pdf\nRingkas" it becomes "📎 laporan.pdf"; a blank first line gives
        // "Percakapan".
        val title = firstUser.text.lineSequence().first().trim().take(40).ifEmpty { "Percakapan" }
        // The id and message list are captured before launching, so a later chatId change cannot
        // redirect this save.
        val id = chatId
        viewModelScope.launch { runCatching { store.save(id, title, msgs) } }
    }

    internal fun freshChatId(): Long {
        val ms = System.currentTimeMillis()
        // Ids strictly increase within one instance. If lastChatId is 1000 and the clock still
        // reads 1000, the call returns 1001.
        lastChatId = if (ms > lastChatId) ms else lastChatId + 1   // tahan tabrakan, urut naik
        return lastChatId
    }

    fun stopGeneration() {
        // Only cancels; the job's finally block clears isGenerating and saves whatever text has
        // arrived.
        generationJob?.cancel()
    }

    private fun addMessage(kind: ChatMessage.Kind, text: String): Long {
        val id = nextId++
        _state.update { it.copy(messages = it.messages + ChatMessage(id, kind, text)) }
        return id
    }

    // An unknown id leaves the list unchanged, so a bubble removed by failGeneration silently
    // ignores later tokens.
    internal fun appendToMessage(id: Long, extra: String) {
        _state.update { s ->
            s.copy(messages = s.messages.map {
                if (it.id == id) it.copy(text = it.text + extra) else it
            })
        }
    }

    // Returns an empty string when the bubble no longer exists.
    private fun currentText(id: Long): String =
        _state.value.messages.firstOrNull { it.id == id }?.text.orEmpty()

    // Prompt dokumen untuk giliran user terbaru bila ada lampiran (buildDocumentPrompt);
    // sekali pakai, tidak menumpuk di percakapan.
    private var pendingModelText: String? = null

    private fun withPendingDocument(history: List<ChatTurn>): List<ChatTurn> {
        // The prompt is cleared as soon as it is read, so it applies to one request only.
        val prompt = pendingModelText ?: return history
        pendingModelText = null
        val idx = history.indexOfLast { it.role == ChatRole.User }
        // With no user turn, the pending prompt is dropped.
        if (idx < 0) return history
        val copy = ArrayList(history)
        copy[idx] = copy[idx].copy(text = prompt)
        return copy
    }

    /** Kirim dengan lampiran: model menerima prompt dokumen, pesan user berisi nama berkas dan instruksi. */
    fun sendWithDocument(fileName: String, content: String, instruction: String) {
        if (_state.value.isGenerating) return
        // Lampiran hanya dipakai untuk giliran ini: dirakit ke prompt lewat pendingModelText
        val prompt = buildDocumentPrompt(fileName, content, instruction)
        // send reads this field synchronously through withPendingDocument before its coroutine
        // launches, so setting it just before the call is enough.
        pendingModelText = prompt
        send("📎 $fileName\n${instruction.trim()}")
        pendingModelText = null  // one-shot bila send ternyata tak memakainya (pesan kosong, mesin tak siap)
    }
    /** Analisis gambar di perangkat. */
    fun sendWithImage(imageName: String, imagePath: String, instruction: String) {
        if (_state.value.isGenerating) return
        // An empty instruction falls back to a default request; this text is both shown and sent.
        val text = instruction.trim().ifEmpty { "Jelaskan gambar ini." }
        // The shown message carries the image name, but the model later gets only the instruction
        // text for this turn.
        addMessage(ChatMessage.Kind.User, "🖼 $imageName\n$text")
        blockedNotice()?.let { notice ->
            addMessage(ChatMessage.Kind.Notice, notice)
            return
        }
        when (val status = engine.status.value) {
            is EngineStatus.Ready -> Unit
            else -> {
                addMessage(ChatMessage.Kind.Notice, noticeFor(status))
                return
            }
        }
        val prior = _state.value.messages
            .filter { it.kind != ChatMessage.Kind.Notice && it.text.isNotEmpty() }
            .map {
                ChatTurn(
                    if (it.kind == ChatMessage.Kind.User) ChatRole.User else ChatRole.Assistant,
                    it.text,
                )
            }.toMutableList()
        // Ganti placeholder kartu gambar di giliran user terakhir dengan instruksi bersih untuk model
        prior.indexOfLast { it.role == ChatRole.User }
            .takeIf { it >= 0 }?.let { idx -> prior[idx] = prior[idx].copy(text = text) }
        val assistantId = addMessage(ChatMessage.Kind.Assistant, "")
        _state.update { it.copy(isGenerating = true) }
        generationJob = viewModelScope.launch {
            try {
                try {
                    // Unlike send, no pending document prompt is used; the image goes to the
                    // engine by path along with the history.
                    engine.generateWithImage(prior, imagePath).collect { event ->
                        when (event) {
                            is GenerationEvent.Token -> {
                                appendToMessage(assistantId, event.text)
                                polishMessage(assistantId)
                                if (isRunaway(currentText(assistantId))) throw RunawayGeneration()
                            }
                            GenerationEvent.Completed -> Unit
                            is GenerationEvent.Error -> failGeneration(assistantId, event.message)
                        }
                    }
                } catch (runaway: RunawayGeneration) {
                    val tooLong = isTooLong(currentText(assistantId))
                    _state.update { s ->
                        s.copy(messages = s.messages.map {
                            if (it.id == assistantId) it.copy(text = trimRunawayV2(it.text)) else it
                        })
                    }
                    addMessage(
                        ChatMessage.Kind.Notice,
                        if (tooLong) NOTICE_TOO_LONG
                        else NOTICE_REPEAT,
                    )
                }
            } finally {
                _state.update { it.copy(isGenerating = false) }
                saveCurrent()
            }
        }
    }

    /** Dokumen panjang per bagian: struktur dari kode, isi per bagian dengan konteks
     *  350 karakter terakhir bagian sebelumnya — bagian yang dihentikan loop/panjang
     *  dipotong lalu bagian BERIKUTNYA tetap dibuat. */
    fun writeDocument(plan: DocPlan) {
        if (_state.value.isGenerating) return
        addMessage(ChatMessage.Kind.User, docRequestMessage(plan))
        // Same gate order as send: the request is shown first, then a quota notice or an engine
        // notice may end the call.
        blockedNotice()?.let { notice -> addMessage(ChatMessage.Kind.Notice, notice); return }
        when (val status = engine.status.value) {
            is EngineStatus.Ready -> Unit
            else -> { addMessage(ChatMessage.Kind.Notice, noticeFor(status)); return }
        }
        val assistantId = addMessage(ChatMessage.Kind.Assistant, "")
        _state.update { it.copy(isGenerating = true) }
        // Captures the chat this document belongs to, so the finally block can tell whether the
        // user has moved to another chat.
        val docChatId = chatId
        generationJob = viewModelScope.launch {
            val trouble = mutableListOf<String>()
            try {
                // Header is the kind label in upper case, then the title on one line with newlines
                // turned into spaces.
                appendToMessage(assistantId, plan.kind.label.uppercase() + "\n" + plan.title.trim().replace('\n', ' ') + "\n\n")
                var prevSummary = ""
                val sections = buildSections(plan.kind)
                for ((index, section) in sections.withIndex()) {
                    // A blank line separates each section from the one before; the first section
                    // gets no leading gap.
                    val prefix = if (index > 0) "\n\n" else ""
                    appendToMessage(assistantId, "$prefix${section.heading}\n\n")
                    val fixed = section.fixedText
                    // Fixed sections skip the model and also skip the prevSummary update, so the
                    // next section still sees the last generated section as context.
                    if (fixed != null) { appendToMessage(assistantId, fixed); continue }
                    // Offset where this section's model text starts; the runaway check and the
                    // summary use only text past it.
                    val before = currentText(assistantId).length
                    val prompt = buildSectionPrompt(plan, section, prevSummary)
                    var error: String? = null
                    try {
                        // Each section is a fresh single-turn request, with no chat history.
                        engine.generate(listOf(ChatTurn(ChatRole.User, prompt))).collect { event ->
                            when (event) {
                                is GenerationEvent.Token -> {
                                    appendToMessage(assistantId, event.text)
                                    polishMessage(assistantId)
                                    if (isRunaway(currentText(assistantId).drop(before))) throw RunawayGeneration()
                                }
                                GenerationEvent.Completed -> Unit
                                is GenerationEvent.Error -> error = event.message
                            }
                        }
                    } catch (runaway: RunawayGeneration) {
                        // Pelindung bekerja PER BAGIAN: potong ekornya dan lanjut bagian berikut —
                        // bagian yang sudah jadi tidak hilang.
                        _state.update { s ->
                            s.copy(messages = s.messages.map {
                                if (it.id == assistantId) it.copy(text = trimRunawayV2(it.text)) else it
                            })
                        }
                        // The trimmed section stays in the document and the loop goes on to the
                        // next section.
                        trouble.add("${section.heading} (dihentikan karena batas panjang atau pengulangan)")
                    }
                    // An engine error stops all remaining sections.
                    if (error != null) { trouble.add("${section.heading} (gagal: $error)"); break }  // mesin rusak: berhenti maju
                    // The last 350 characters of this section, after any trim, become the context
                    // for the next prompt.
                    prevSummary = currentText(assistantId).drop(before).takeLast(350)
                }
            } finally {
                _state.update { it.copy(isGenerating = false) }
                // A new chat started meanwhile gets no notice about this document.
                if (trouble.isNotEmpty() && chatId == docChatId) {
                    // All problem sections are listed in one notice, joined with semicolons.
                    addMessage(ChatMessage.Kind.Notice, "Sebagian dokumen bermasalah: ${trouble.joinToString("; ")}. Bagian lain tetap tersimpan; periksa dan lengkapi sendiri.")
                }
                // Saves under the current chatId and messages, not under docChatId.
                saveCurrent()
            }
        }
    }

    internal fun polishMessage(id: Long) {
        _state.update { s ->
            s.copy(messages = s.messages.map {
                // The cleaned text replaces the stored text, so each later token is appended to
                // already cleaned text.
                if (it.id == id) it.copy(text = cleanStreamingReply(it.text)) else it
            })
        }
    }

    internal fun failGeneration(assistantId: Long, message: String) {
        _state.update { s ->
            s.copy(messages = s.messages.filterNot {
                // Only a still-empty bubble is removed; a partial reply stays visible above the
                // notice.
                it.id == assistantId && it.text.isEmpty()
            })
        }
        addMessage(ChatMessage.Kind.Notice, "Jawaban terhenti: $message")
    }

    companion object {
        /**
         * Maps each non-ready engine status to a user-facing notice; Incompatible and Failed carry
         * the engine's own reason or message.
         */
        fun noticeFor(status: EngineStatus): String = when (status) {
            EngineStatus.NotInstalled ->
                "Model AI belum dipasang di HP ini, jadi pesan Anda belum bisa dijawab. " +
                    "Buka menu Model untuk memasangnya."
            is EngineStatus.Downloading -> "Model AI sedang diunduh. Coba lagi setelah selesai."
            is EngineStatus.Installing -> "Model AI sedang dipasang. Coba lagi setelah selesai."
            EngineStatus.Loading -> "Model AI sedang dimuat ke memori. Coba lagi beberapa detik lagi."
            is EngineStatus.Incompatible -> "Perangkat ini tidak kompatibel dengan model AI: ${status.reason}"
            is EngineStatus.Failed -> "Mesin AI gagal dimulai: ${status.message}"
            // send and the other paths never call this for Ready, so the empty text is never
            // shown.
            EngineStatus.Ready -> "" // tidak dipakai; cabang Ready langsung stream
        }

        /**
         * All dependencies use the application context. blockedNotice is a lambda, so tier and
         * plan are read again on each send and changes apply without recreating the ViewModel.
         */
        fun factory(context: Context): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    ChatViewModel(
                        engine = EngineProvider.get(context.applicationContext),
                        store = FileChatStore(context.applicationContext),
                        blockedNotice = {
                            chatBlockedReason(
                                ModelTier(context.applicationContext).paid,
                                activePlanForModels(context.applicationContext),
                            )
                        },
                    )
                }
            }
    }
}

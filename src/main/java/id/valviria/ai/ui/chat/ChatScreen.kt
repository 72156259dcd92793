/*
 * Renders the chat screen and keeps the screen-local state that the view model does not hold: the
 * draft text, one pending document or image attachment, the last image error, the open
 * document-wizard kind and the camera target uri. Picker and camera results both go through
 * attachImage, which fills these states. The send button then hands the text and any attachment to
 * chatViewModel and clears them. The message list, the Stop/Kirim switch and the disabled attach
 * bar all read the collected view-model state, which covers messages, engine status and
 * isGenerating. MessageRowWithActions draws one row and shows the actions only on a reply that has
 * finished.
 */
package id.valviria.ai.ui.chat

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import id.valviria.ai.ai.EngineStatus
import id.valviria.ai.text.DocKind
import id.valviria.ai.ui.components.GlassCard
import id.valviria.ai.ui.label
import id.valviria.ai.ui.theme.ValviriaColors
import kotlinx.coroutines.launch

/**
 * Layar chat: sambutan saat percakapan kosong, daftar pesan, lampiran (dokumen, gambar, kamera,
 * tulis dokumen) dan kolom pesan dengan Kirim / Stop. Semua aksi diteruskan ke [chatViewModel].
 */
@Composable
fun ChatScreen(
    chatViewModel: ChatViewModel,
    onBack: () -> Unit,
    onNewChat: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State object itself is kept as well as its value, because the item content below
    // receives stateDelegate and can read the newest state later than this recomposition does.
    val stateDelegate = chatViewModel.state.collectAsStateWithLifecycle()
    val state = stateDelegate.value

    // Only the draft text is saveable. The three attachment states below use plain remember, so a
    // recreated activity starts with no attachment and no error.
    var input by rememberSaveable { mutableStateOf("") }
    val attachment = remember { mutableStateOf<Attachment?>(null) }
    val imageAttachment = remember { mutableStateOf<ImageAttachment?>(null) }
    val imageError = remember { mutableStateOf<String?>(null) }
    // The kind the document wizard opens with; null while the wizard is closed.
    var wizardKind by remember { mutableStateOf<DocKind?>(null) }
    // Saveable because the camera app may outlive this activity; the result needs the same uri.
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    // A cancelled picker returns null and changes nothing.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // attachImage is suspending and the picker callback is not, so the image is prepared
            // in the composition's coroutine scope. The result lands in the same states the chips
            // below read.
            attachImage(context, uri, imageError, imageAttachment, attachment)
        }
    }
    // TakePicture reports only whether the photo was written to the uri it was given.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = cameraUri
        if (saved && uri != null) scope.launch {
            // Both false and a missing uri are ignored, so a cancelled capture leaves any current
            // attachment as it was.
            attachImage(context, uri, imageError, imageAttachment, attachment)
        }
    }

    // An image goes first, then a document; the text box is the instruction for either. Each
    // attachment is used once. A blank message without attachment is ignored by send().
    fun submit() {
        val image = imageAttachment.value
        val doc = attachment.value
        // Image and document cannot both be set from this screen, because each attach path clears
        // the other kind. The order only matters if that rule changes.
        when {
            image != null -> {
                chatViewModel.sendWithImage(image.name, image.path, input)
                imageAttachment.value = null
            }
            doc != null -> {
                chatViewModel.sendWithDocument(doc.name, doc.content, input)
                attachment.value = null
            }
            else -> chatViewModel.send(input)
        }
        // The draft is cleared on every path, including when send() ignores a blank message.
        input = ""
    }

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("‹ Kembali", color = ValviriaColors.TextMuted, fontSize = 13.sp) }
            Text(
                "Chat",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Local attachments and the image error are dropped before onNewChat runs, so nothing
            // from the old chat is sent in the new one.
            TextButton(onClick = {
                attachment.value = null
                imageAttachment.value = null
                imageError.value = null
                onNewChat()
            }) { Text("+ Baru", color = ValviriaColors.Cyan, fontSize = 13.sp) }
        }

        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // An empty message list shows the welcome stage. A picked prompt only fills the draft
            // and does not send it, and a picked mode opens the document wizard.
            if (state.messages.isEmpty()) {
                WelcomeStage(
                    ready = state.engineStatus is EngineStatus.Ready,
                    statusLabel = state.engineStatus.label(),
                    onPick = { prompt -> input = prompt },
                    onPickMode = { kind -> wizardKind = kind },
                )
            } else {
                // items is non-empty in this branch, which the items.last() call below depends on.
                val items = state.messages
                val listState = rememberLazyListState()
                // Follows the conversation: a new message or a growing reply keeps the last row in
                // view.
                LaunchedEffect(items.size, items.last().text.length) {
                    // An offset of Int.MAX_VALUE is clamped by the list, so it lands at the end of
                    // the last row rather than its top. A long reply therefore stays scrolled to
                    // its newest lines.
                    listState.scrollToItem(items.size - 1, Int.MAX_VALUE)
                }
                // The row content is rebuilt only when the messages list instance changes. Between
                // changes it reads live state through stateDelegate.
                val content = remember(items) { ChatScreenItemContent(items, chatViewModel, stateDelegate) }
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Rows are keyed by message id, so a reply that grows in place keeps its row
                    // and scroll position instead of being treated as a new item.
                    items(
                        count = items.size,
                        key = ChatScreenItemKey({ it.id }, items),
                        contentType = ChatScreenItemContentType(ChatScreenNullKey, items),
                    ) { i -> content(this, i) }
                }
            }
        }

        // The image chip shows either the pending image or the last error, and clearing it resets
        // both.
        ImageChip(
            image = imageAttachment.value,
            error = imageError.value,
            onClear = {
                imageAttachment.value = null
                imageError.value = null
            },
        )
        // Attaching is disabled while a reply streams. A new document replaces any pending image,
        // mirroring attachImage, which clears the document.
        AttachBar(
            attachment = attachment.value,
            enabled = !state.isGenerating,
            onAttached = { att ->
                attachment.value = att
                imageAttachment.value = null
            },
            onClear = { attachment.value = null },
            onPickImage = { imagePicker.launch("image/*") },
            onTakePhoto = {
                val uri = newCameraUri(context)
                cameraUri = uri
                camera.launch(uri)
            },
            onWriteDocument = { wizardKind = DocKind.Makalah },
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Tulis pesan…", color = ValviriaColors.TextDim) },
                maxLines = 5,
            )
            // While a reply streams the same place holds Stop, so a second send cannot start.
            if (state.isGenerating) {
                // Stop goes straight to the view model. The button switches back to Kirim once
                // state.isGenerating turns false.
                TextButton(onClick = chatViewModel::stopGeneration) {
                    Text("Stop", color = ValviriaColors.Rose, fontWeight = FontWeight.SemiBold)
                }
            } else {
                TextButton(onClick = ::submit) {
                    Text("Kirim", color = ValviriaColors.Cyan, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    // The wizard is drawn outside the Column as a dialog. Starting closes it first, then passes
    // the plan to writeDocument.
    wizardKind?.let { kind ->
        DocWizardDialog(
            initialKind = kind,
            onDismiss = { wizardKind = null },
            onStart = { plan ->
                wizardKind = null
                chatViewModel.writeDocument(plan)
            },
        )
    }
}

/**
 * Satu baris percakapan: gelembung pengguna di kanan; balasan AI lewat [ReplyView] dengan
 * [MessageActions] di bawahnya (Lanjutkan hanya pada balasan terakhir); pemberitahuan sistem.
 */
@Composable
fun MessageRowWithActions(
    message: ChatMessage,
    isLast: Boolean,
    generating: Boolean,
    onContinue: () -> Unit,
) {
    // Each kind gets its own layout: user text right-aligned in an accent bubble capped at 300dp,
    // assistant replies in a full-width card, and notices as a muted full-width box.
    when (message.kind) {
        ChatMessage.Kind.User -> Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            Text(
                message.text,
                color = Color.White,
                fontSize = 14.sp,
                lineHeight = 21.sp,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .clip(RoundedCornerShape(18.dp, 18.dp, 4.dp, 18.dp))
                    .background(ValviriaColors.Accent)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }
        ChatMessage.Kind.Assistant -> Column(modifier = Modifier.fillMaxWidth()) {
            // The reply is empty until its first piece arrives.
            if (message.text.isEmpty()) {
                Text("AI sedang menulis…", color = ValviriaColors.TextMuted, fontSize = 13.sp)
            } else {
                GlassCard(modifier = Modifier.fillMaxWidth()) { ReplyView(message.text) }
                // The actions appear once this reply has stopped streaming.
                if (!(generating && isLast)) {
                    // Continue is offered only on the last reply. Earlier replies keep their
                    // actions, but they are disabled while any reply is generating.
                    MessageActions(
                        text = message.text,
                        showContinue = isLast,
                        enabled = !generating,
                        onContinue = onContinue,
                    )
                }
            }
        }
        // 0x14FFFFFF is white at low alpha, giving the notice a faint light backdrop.
        ChatMessage.Kind.Notice -> Text(
            message.text,
            color = ValviriaColors.Amber,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x14FFFFFF))
                .padding(12.dp),
        )
    }
}

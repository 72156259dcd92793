/*
 * Renders the chat composer's attachment row: a "+" button that opens a dropdown of attachment
 * actions, the active attachment's name with a button to remove it, and hint, length-warning and
 * error lines below. Documents are picked here. The system open-document picker returns a URI,
 * readAttachment runs in a coroutine tied to this composition, and on success the stored error is
 * cleared and the Attachment is handed to onAttached. On failure the exception message is stored
 * instead. Image, camera and write actions are only forwarded to host callbacks. The attachment
 * itself is owned by the caller, only displayed here, and removed through onClear.
 */
package id.valviria.ai.ui.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.text.MAX_DOCUMENT_CHARS
import id.valviria.ai.ui.theme.ValviriaColors
import kotlinx.coroutines.launch

/**
 * Bilah lampiran: menu (+) untuk memilih dokumen, gambar, kamera, atau menulis;
 * menampilkan lampiran aktif (lihat [Attachment]) dan galat pembacaan.
 */
@Composable
fun AttachBar(
    attachment: Attachment?,
    enabled: Boolean,
    onAttached: (Attachment) -> Unit,
    onClear: () -> Unit,
    // Lampirkan gambar (eksperimen); null berarti belum didukung.
    onPickImage: (() -> Unit)? = null,
    // Ambil foto dari kamera.
    onTakePhoto: (() -> Unit)? = null,
    // Menu menulis dokumen.
    onWriteDocument: (() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each menu item sets this to false before running its action, so the dropdown closes on every
    // choice.
    var showMenu by remember { mutableStateOf(false) }
    // Holds the message from the last failed read, shown at the bottom. Only a later successful
    // read resets it; onClear leaves it as is.
    var error by remember { mutableStateOf<String?>(null) }

    // OpenDocument yields null when the user cancels, and then nothing happens. The read runs in
    // the composition's scope, so it is cancelled if AttachBar leaves the composition.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // If the exception has no message, error becomes null and no error line is shown.
            readAttachment(ctx, uri).onSuccess { att ->
                error = null; onAttached(att)
            }.onFailure { e -> error = e.message }
        }
    }

    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box {
                // enabled only gates opening the menu; the items inside are not separately
                // disabled by it.
                TextButton(onClick = { showMenu = true }, enabled = enabled) {
                    Text("+  komposer", fontSize = 12.sp, color = ValviriaColors.Periwinkle)
                }
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    DropdownMenuItem(text = { Text("Unggah (segera)") },
                        onClick = { showMenu = false
                            launcher.launch(arrayOf("*/*")) })
                    // Gambar: aktif hanya bila host menyertakan pemilih gambar.
                    DropdownMenuItem(
                        text = { Text(if (onPickImage != null) "Gambar (eksperimen)" else "Gambar (belum didukung model ini)") },
                        onClick = {
                            showMenu = false
                            onPickImage?.invoke()
                        },
                        enabled = onPickImage != null
                    )
                    // Unlike the image item, which stays visible but disabled, this item and the
                    // camera item are left out entirely when their callback is null.
                    if (onWriteDocument != null) DropdownMenuItem(
                        text = { Text("Tulis (segera)") },
                        onClick = { showMenu = false; onWriteDocument() }
                    )
                    if (onTakePhoto != null) DropdownMenuItem(
                        text = { Text("Kamera (segera)") },
                        onClick = { showMenu = false; onTakePhoto() }
                    )
                }
            }
            // weight(1f) gives the name the remaining row width, and the single ellipsized line
            // keeps the remove button from being pushed off the row.
            attachment?.let { a ->
                Text(a.name, modifier = Modifier.weight(1f), color = ValviriaColors.Cyan,
                    fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                TextButton(onClick = onClear) {
                    Text("lepas", fontSize = 11.sp, color = ValviriaColors.Rose)
                }
            }
        }
        // Petunjuk saat dokumen terlampir.
        attachment?.let {
            Text("Tulis perintah Anda untuk dokumen ini (mis. \"ringkas\"), lalu kirim.",
                fontSize = 11.sp, color = ValviriaColors.TextDim)
        }
        // Dokumen dipotong untuk model: peringatan eksplisit.
        attachment?.let {
            // The comparison is strict: content exactly MAX_DOCUMENT_CHARS long shows no warning,
            // while one more character shows it.
            if (it.content.length > MAX_DOCUMENT_CHARS) {
                Text("Dokumen panjang: hanya $MAX_DOCUMENT_CHARS karakter pertama " +
                        "(sekitar 2 sampai 3 halaman) yang dibaca model. " +
                        "Kirim bagian berikutnya terpisah.",
                    fontSize = 11.sp, color = ValviriaColors.Amber)
            }
        }
        error?.let {
            Text(it, fontSize = 11.sp, color = MaterialTheme.colorScheme.error)
        }
    }
}

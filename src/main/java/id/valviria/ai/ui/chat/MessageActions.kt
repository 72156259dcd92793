/*
 * Shows the action chips under a chat message: copy to clipboard, save as PDF through the system
 * file picker, and an optional continue action. One local status string is shared by the copy
 * handler and the save callback. A small feedback line shows that string once it is non-empty. The
 * PDF is only written in the launcher's result callback, after the user picks where to save it.
 */
package id.valviria.ai.ui.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.export.PdfExporterV2
import id.valviria.ai.ui.theme.ValviriaColors

@Composable
fun MessageActions(
    text: String,
    showContinue: Boolean,
    enabled: Boolean,
    onContinue: () -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Starts empty, so no status line shows until an action reports something.
    val status = remember { mutableStateOf("") }
    // CreateDocument asks the user for a new PDF destination. If the picker is cancelled the uri
    // is null, so nothing is written and the status stays as it was.
    val saveLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/pdf"),
        onResult = { uri ->
            if (uri != null) {
                // runCatching sends any exception from opening or writing to onFailure. A null
                // stream is turned into an error so it ends up there too, and use closes the
                // stream even if the write throws.
                runCatching {
                    context.contentResolver.openOutputStream(uri)
                        ?.use { output -> PdfExporterV2.write(text, output) }
                        ?: error("Tidak dapat membuka berkas tujuan.")
                }.onSuccess {
                    status.value = "PDF tersimpan."
                }.onFailure { failure ->
                    status.value = "Gagal menyimpan PDF: ${
                        failure.message ?: "kesalahan tak dikenal"
                    }"
                }
            }
        }
    )
    Column(
        modifier = Modifier.padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Copy and save are always enabled; only the continue chip follows the enabled flag.
            ActionChip(label = "Salin", enabled = true, onClick = {
                clipboard.setText(AnnotatedString(text))
                status.value = "Teks disalin."
            })
            ActionChip(label = "Simpan PDF", enabled = true, onClick = {
                saveLauncher.launch("valviria-ai-dokumen.pdf")
            })
            if (showContinue) {
                ActionChip(label = "Lanjutkan", enabled = enabled, onClick = { onContinue() })
            }
        }
        if (status.value.isNotEmpty()) {
            Text(
                text = status.value,
                color = ValviriaColors.TextMuted,
                fontSize = 11.sp
            )
        }
    }
}

@Composable
private fun ActionChip(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // A 999.dp radius is larger than half of any chip height, so both ends are fully rounded.
    val shape = RoundedCornerShape(999.dp)
    // Disabled chips are drawn at 40% opacity and ignore taps. Clipping before the border and
    // click keeps the ripple inside the rounded shape.
    Text(
        text = label,
        color = Color.White,
        fontSize = 12.sp,
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(shape)
            .border(1.dp, Color(0x33FFFFFF), shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

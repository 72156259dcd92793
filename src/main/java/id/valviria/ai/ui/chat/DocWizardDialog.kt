/*
 * Shows a dialog where the user picks a document kind, types a title and an optional description,
 * and picks a per-chapter length, then passes these choices to the caller as a DocPlan.
 * DocWizardDialog keeps the four inputs in saveable state, so they survive activity recreation.
 * Each recomposition re-checks the title to enable or disable the start button. OptionChip draws
 * each kind and length choice as a selectable pill.
 */
package id.valviria.ai.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.text.DocKind
import id.valviria.ai.text.DocLength
import id.valviria.ai.text.DocPlan
import id.valviria.ai.text.MIN_DOC_TITLE_CHARS
import id.valviria.ai.text.isValidDocTitle
import id.valviria.ai.ui.theme.ValviriaColors

/**
 * Panduan sebelum menulis dokumen. Pengguna memilih jenis, judul, detail, dan panjang tiap
 * bab; tombol mulai aktif hanya bila judul valid. Menyusun rencana [DocPlan] untuk [onStart].
 */
@Composable
internal fun DocWizardDialog(
    initialKind: DocKind,
    onDismiss: () -> Unit,
    onStart: (DocPlan) -> Unit,
) {
    // initialKind is used only on first composition; once a value is saved, later changes to
    // initialKind do not reset the selection.
    var kind by rememberSaveable { mutableStateOf(initialKind) }
    var title by rememberSaveable { mutableStateOf("") }
    var detail by rememberSaveable { mutableStateOf("") }
    var length by rememberSaveable { mutableStateOf(DocLength.Sedang) }
    // Validation sees the raw title, while the plan sent to onStart gets the trimmed title.
    val validTitle = isValidDocTitle(title)
    // The start button calls onStart but not onDismiss, so closing the dialog after starting is up
    // to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Tulis ${kind.label.lowercase()}", fontSize = 18.sp) },
        confirmButton = {
            TextButton(
                onClick = { onStart(DocPlan(kind, title.trim(), detail.trim(), length)) },
                enabled = validTitle,
            ) { Text("Mulai menulis") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Batal") } },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Jenis", color = ValviriaColors.TextMuted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // One chip per DocKind entry; choosing one also updates the dialog heading,
                    // which is built from kind.label.
                    DocKind.entries.forEach { k ->
                        OptionChip(k.label, selected = k == kind) { kind = k }
                    }
                }
                // An edit longer than 150 characters is rejected whole rather than cut. For
                // example, pasting 20 characters into a 140-character title leaves the 140
                // characters unchanged.
                OutlinedTextField(
                    value = title,
                    onValueChange = { if (it.length <= 150) title = it },
                    label = { Text("Judul / topik (wajib, min. $MIN_DOC_TITLE_CHARS karakter)") },
                    maxLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Uses the same reject-whole rule as the title, with a 300-character cap on the
                // optional description.
                OutlinedTextField(
                    value = detail,
                    onValueChange = { if (it.length <= 300) detail = it },
                    label = { Text("Deskripsi singkat (opsional)") },
                    maxLines = 4,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("Panjang tiap bab", color = ValviriaColors.TextMuted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // One chip per DocLength entry; the state starts at Sedang, so one length is
                    // always selected.
                    DocLength.entries.forEach { l ->
                        OptionChip(l.label, selected = l == length) { length = l }
                    }
                }
                // This notice is static and does not change with the chosen kind or length.
                Text(
                    "Aplikasi menulis bab demi bab di HP (butuh beberapa menit). Isi perlu Anda periksa: model bisa keliru dan tidak mencari sumber. Daftar Pustaka dan angka biaya sengaja dikosongkan untuk Anda isi.",
                    color = ValviriaColors.TextDim,
                    fontSize = 11.sp,
                )
            }
        },
        containerColor = Color(0xFF111832),
        titleContentColor = Color.White,
        textContentColor = Color(0xFFEAF0FF),
    )
}

/**
 * Renders a pill-shaped label that acts as one option of a single-choice group; the caller decides
 * selection and what a click changes.
 */
@Composable
private fun OptionChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A 999.dp corner radius is larger than half the chip's height, so the ends come out fully
    // rounded.
    val shape = RoundedCornerShape(999.dp)
    // The modifier order matters: clipping before background and click keeps the fill and the
    // ripple inside the pill, and padding comes last so the whole padded area can be clicked.
    Text(
        text = label,
        color = Color.White,
        fontSize = 13.sp,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) Color(0x664C8DFF) else Color(0x14FFFFFF))
            .border(
                1.dp,
                if (selected) ValviriaColors.Cyan else Color(0x33FFFFFF),
                shape,
            )
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

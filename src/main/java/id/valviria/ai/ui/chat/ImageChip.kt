/*
 * Renders a compact strip under the chat input that shows an attached image's name with a clear
 * button, a usage hint, and an optional error line. The image and error both come from the caller,
 * and the only event sent back out is onClear.
 */
package id.valviria.ai.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.valviria.ai.ui.theme.ValviriaColors

/**
 * Menampilkan gambar yang dipilih untuk percobaan image-to-text, beserta tombol hapus.
 * Kompak, hanya tampil bila ada gambar atau error.
 */
@Composable
fun ImageChip(image: ImageAttachment?, error: String?, onClear: () -> Unit) {
    // Returning before any layout means nothing is emitted, so the chip takes up no space.
    if (image == null && error == null) return

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The image and error branches are independent, so both can show at once, with the image
        // first.
        if (image != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name the remaining row width and cuts it to one ellipsized
                // line, which keeps the button visible.
                Text(
                    text = "\uD83D\uDDBC ${image.name}",
                    color = ValviriaColors.Cyan,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The button only invokes onClear, so the caller must clear the image or error
                // state for the chip to change.
                TextButton(onClick = onClear) { Text("Hapus") }
            }
            Text(
                "Eksperimen: tulis pertanyaan tentang gambar (mis. \"jelaskan gambar ini\"), lalu kirim. Gambar diproses di HP.",
                color = ValviriaColors.TextDim,
                fontSize = 11.sp
            )
        }
        if (error != null) {
            Text(error, color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
        }
    }
}

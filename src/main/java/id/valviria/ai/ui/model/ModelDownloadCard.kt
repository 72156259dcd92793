/*
 * Shows a card that, after two taps, opens an HTTP connection to a fixed model URL off the main
 * thread and hands the resulting stream and its declared size to the caller's onInstall.
 * connectToModel turns bad HTTP statuses and network failures into DownloadError messages, which
 * the card shows under the button. The confirmed, checking and error state drive the button label,
 * its enabled state and the error text, and the caller's busy flag also disables the button.
 */
package id.valviria.ai.ui.model

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.net.ResumableHttpStream
import id.valviria.ai.ui.components.GlassCard
import id.valviria.ai.ui.components.GradientButton
import id.valviria.ai.ui.theme.ValviriaColors
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val GEMMA4_E2B_URL = "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm"

/**
 * Checks the status before any body is read: 401 and 403 get a message that points to manual
 * download, and any other status outside 200..299 gets a generic one. Returns the wrapped body
 * stream together with the declared length, which is null when the server reports none.
 */
private fun connectToModel(url: String): Pair<InputStream, Long?> {
    try {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Both timeouts are in milliseconds: 15 s to connect and 30 s between reads.
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        // Reading responseCode sends the request, so a DNS or connect failure surfaces here as an
        // IOException and ends up as the connection message.
        val status = connection.responseCode
        if (status == 401 || status == 403) {
            connection.disconnect()
            throw DownloadError("Server model meminta login atau persetujuan syarat (kode $status). Unduh manual lewat browser, lalu pakai \"Pilih berkas model\".")
        }
        if (status !in 200..299) {
            connection.disconnect()
            throw DownloadError("Server model menjawab kode $status.")
        }
        // contentLengthLong is -1 when the length is unknown, so takeIf maps both -1 and 0 to
        // null.
        val declared = connection.contentLengthLong.takeIf { it > 0 }
        return ResumableHttpStream(url, declared, connection.inputStream) to declared
    } catch (error: DownloadError) {
        throw error
    } catch (error: IOException) {
        throw DownloadError("Tidak dapat terhubung ke internet.")
    }
}

@Composable
fun ModelDownloadCard(onInstall: (open: () -> InputStream, declaredSize: Long?) -> Unit, busy: Boolean) {
    val scope = rememberCoroutineScope()
    // confirmed is the armed state from the first tap, checking is true only while connecting, and
    // error holds the last failure message or null.
    var confirmed by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    GlassCard(modifier = Modifier.fillMaxWidth(), color = Color(0x998A5CFF)) {
        Text("Unduh langsung: Gemma 4 E2B", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(
            "Lebih pintar daripada model contoh di bawah, tetap berjalan offline setelah terpasang. " +
            "Ukuran sekitar 2,6 GB: gunakan Wi-Fi, pastikan ruang kosong lebih dari 3 GB, dan " +
            "jangan tutup aplikasi selama mengunduh. Lisensi: Apache-2.0 menurut halaman model " +
            "(periksa lagi sebelum rilis). Kualitas belum diuji di HP ini.",
            color = ValviriaColors.TextMuted, fontSize = 13.sp, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(14.dp))
        GradientButton(
            text = when {
                checking -> "Menyambung…"
                confirmed -> "Ketuk sekali lagi untuk mulai mengunduh"
                else -> "Unduh model (sekitar 2,6 GB)"
            },
            onClick = {
                // First tap only arms the download; the second tap starts it.
                if (!confirmed) { confirmed = true; return@GradientButton }
                confirmed = false
                checking = true
                error = null
                scope.launch {
                    // The connection is opened once here; the open lambda handed to onInstall
                    // returns this same stream on every call.
                    // Leaving the screen while it connects cancels this coroutine; the stream opened
                    // meanwhile is then closed here, as no install will take it.
                    var opened: InputStream? = null
                    val result = try {
                        // runCatching keeps a connection failure as a Result so it can be shown in
                        // the card instead of failing the scope; opened is set inside the block so
                        // the cancel path can reach it.
                        withContext(Dispatchers.IO) { runCatching { connectToModel(GEMMA4_E2B_URL).also { opened = it.first } } }
                    } catch (c: CancellationException) {
                        // NonCancellable lets the close run even though this coroutine is already
                        // cancelled.
                        withContext(NonCancellable + Dispatchers.IO) { opened?.close() }
                        throw c
                    }
                    // Cleared on both success and failure, which re-enables the button for another
                    // try.
                    checking = false
                    result.onSuccess { (stream, declared) -> onInstall({ stream }, declared) }
                    // A failure without a message falls back to the generic text; the next
                    // confirmed tap clears it.
                    result.exceptionOrNull()?.let { error = it.message ?: "Gagal mengunduh." }
                }
            },
            enabled = !busy && !checking,
            modifier = Modifier.fillMaxWidth(),
        )
        // Shown only after a failed attempt, below the button.
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = ValviriaColors.Amber, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

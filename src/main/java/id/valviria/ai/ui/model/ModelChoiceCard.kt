/*
 * Shows a card for each larger model option with its download size and a RAM verdict for this
 * device, and opens the model download only after a two-tap confirmation. The button's tap handler
 * runs openModel on the IO dispatcher, which checks the HTTP status and either returns the open
 * stream with its optional length or throws an IOException whose message the card then shows. On
 * success, the open stream and size go to the caller's onInstall callback. Per-card Compose state
 * tracks the armed confirmation, the in-flight check and the last error.
 */
package id.valviria.ai.ui.model

import android.app.ActivityManager
import android.content.Context

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.valviria.ai.ai.LARGER_MODELS
import id.valviria.ai.ai.ModelOption
import id.valviria.ai.ai.RamFit
import id.valviria.ai.ai.ramAdvice
import id.valviria.ai.ai.ramFit
import id.valviria.ai.ui.components.GlassCard
import id.valviria.ai.ui.components.GradientButton
import id.valviria.ai.ui.theme.ValviriaColors

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** RAM fisik total (dalam MB) sebagai angka kasar. */
private fun totalRamMb(context: Context): Long {
    // getMemoryInfo fills the MemoryInfo object passed to it, so `also` returns that same filled
    // instance.
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val info = ActivityManager.MemoryInfo().also { manager.getMemoryInfo(it) }
    // Integer division truncates, so 8,000,000,000 bytes gives 7629 MB.
    return info.totalMem / (1024L * 1024L)
}

/**
 * Buka koneksi ke URL model, kembalikan Pair(stream, total_bytes).
 * Gagal jika koneksi atau HTTP error — melempar IOException berbahasa mudah.
 */
internal fun openModel(url: String): Pair<InputStream, Long?> {
    return try {
        // A connect timeout of 15 s and a read timeout of 30 s make a stalled server surface as an
        // IOException, not a hang.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        // Reading responseCode connects; a network failure there gets the plain-language message.
        when (val code = try { conn.responseCode } catch (e: IOException) { throw IOException("Tidak dapat terhubung ke internet.") }) {
            in 200..299 -> {
                val stream = conn.inputStream
                // A missing length (-1) or a length of 0 becomes null, so callers must handle an
                // unknown total.
                val total = conn.contentLengthLong.takeIf { it > 0 }
                stream to total
            }
            // For 401 and 403 the connection is closed and the message points the user to
            // downloading manually and picking the file.
            401, 403 -> {
                conn.disconnect()
                throw IOException(
                    "Server model meminta login atau persetujuan syarat " +
                        "(kode $code). Unduh manual lewat browser, " +
                        "lalu pakai \"Pilih berkas model\".",
                )
            }
            404 -> {
                conn.disconnect()
                throw IOException(
                    "Berkas tidak ditemukan di server (kode 404). " +
                        "Unduh manual dari halaman model, lalu pakai \"Pilih berkas model\".",
                )
            }
            else -> {
                // Any other status, such as a 500, is closed and reported with its code.
                conn.disconnect()
                throw IOException("Server model menjawab kode $code.")
            }
        }
    } catch (e: IOException) {
        // The IOExceptions thrown above pass through unchanged; other exception types get the
        // generic connection message.
        throw e
    } catch (e: Exception) {
        // This covers non-IO failures, for example a ClassCastException when the URL's connection
        // is not HTTP.
        throw IOException("Tidak dapat terhubung ke internet.")
    }
}

/**
 * Kartu pilihan model yang lebih besar, masing-masing dengan perkiraan
 * unduhan dan info RAM dari HP ini.
 */
@Composable
fun ModelChoiceCard(
    /** Dipasang lewat onInstall — dipanggil sudah absah servernya. */
    onInstall: (open: () -> InputStream, totalBytes: Long?) -> Unit,
    busy: Boolean,
) {
    val context = LocalContext.current
    // remember makes the RAM lookup run once while this composable stays in composition, not on
    // every recomposition.
    val ramMb = remember { totalRamMb(context) }
    // Each option gets its own card, followed by a spacer, including after the last one.
    LARGER_MODELS.forEach { option ->
        OneModel(option, ramMb, onInstall, busy)
        Spacer(Modifier.height(14.dp))
    }
}

@Composable
private fun OneModel(
    option: ModelOption,
    ramMb: Long,
    /** Dipanggil tepat sebelum unduhan mulai. */
    onInstall: (open: () -> InputStream, totalBytes: Long?) -> Unit,
    busy: Boolean,
) {
    val scope = rememberCoroutineScope()
    // checking stays true while openModel runs, and it disables the button.
    var checking by remember { mutableStateOf(false) }
    // confirm arms the button after a first tap, so a single tap never starts a multi-gigabyte
    // download.
    var confirm by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val fit = ramFit(ramMb, option)

    GlassCard(
        Modifier.fillMaxWidth(),
        Color(0x55E0A84A),
    ) {
        Text(
            text = option.title,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Lebih pintar tetapi lebih berat. Memasangnya menggantikan " +
                "model yang sekarang. ${option.note}",
            color = ValviriaColors.TextMuted,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = ramAdvice(ramMb, option),
            color = if (fit == RamFit.Enough) ValviriaColors.TextMuted else ValviriaColors.Amber,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(14.dp))
        // checking is tested first, so the connecting label wins while a request is in flight.
        val label = when {
            checking -> "Menyambung…"
            confirm -> "Ketuk sekali lagi untuk mulai mengunduh"
            else ->
                "Unduh ${option.title} (sekitar ${"%.1f".format(option.downloadMb / 1000.0).replace('.', ',')} GB)"
        }
        // The button is enabled only when the caller is not busy and no check is running.
        GradientButton(
            label,
            onClick = {
                if (!confirm) {
                    confirm = true
                } else {
                    confirm = false
                    checking = true
                    error = null
                    // The coroutine lives in this card's scope, and runCatching turns the thrown
                    // IOException into a Result.
                    scope.launch {
                        val result = withContext(Dispatchers.IO) {
                            runCatching { openModel(option.url) }
                        }
                        // checking is reset before the result is handled, so the button comes back
                        // after both success and failure.
                        checking = false
                        result.fold(
                            onSuccess = { (stream, total) ->
                                onInstall({ stream }, total)
                            },
                            onFailure = { error = it.message ?: "Gagal mengunduh." },
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && !checking,
        )
        // The error stays visible until the next confirmed tap clears it.
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = ValviriaColors.Amber, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

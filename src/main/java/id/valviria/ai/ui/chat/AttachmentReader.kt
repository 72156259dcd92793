/*
 * Turns a content URI into a text Attachment. It reads the display name, picks a reader by the
 * lowercase extension, and returns the outcome as a Result. All work runs on the IO dispatcher,
 * and any thrown Exception comes back as a failure wrapping an IOException.
 */
package id.valviria.ai.ui.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import id.valviria.ai.text.readDocxText
import id.valviria.ai.text.readPlainText
import id.valviria.ai.text.readXlsxText
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Ekstensi berkas yang teksnya bisa dibaca langsung (teks polos).
private val TEXT_EXT = setOf("txt", "md", "csv", "log", "json")

// Membaca teks satu lampiran menurut ekstensinya: pdf, docx, xlsx, atau teks polos.
suspend fun readAttachment(context: Context, uri: Uri): Result<Attachment> =
    withContext(Dispatchers.IO) {
        try {
            // If the query returns null or an empty cursor, the name falls back to "dokumen",
            // which has no dot, so ext is empty and the file is rejected as unsupported.
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) c.getString(0) else null
                } ?: "dokumen"
            // Only the last dot counts, so "Data.Backup.XLSX" gives "xlsx".
            val ext = name.substringAfterLast('.', "").lowercase()
            if (ext == "pdf") {
                // PDF is handled before any stream is opened, because readPdfAttachment is given
                // the URI itself.
                return@withContext readPdfAttachment(context, uri, name)
            }
            val stream = context.contentResolver.openInputStream(uri)
                ?: return@withContext Result.failure(IOException("Berkas tidak dapat dibuka."))
            // use closes the stream on every branch, including the early return for an unsupported
            // type.
            val text = stream.use {
                when {
                    ext == "docx" -> readDocxText(it)
                    ext == "xlsx" -> readXlsxText(it)
                    ext in TEXT_EXT -> readPlainText(it)
                    else -> return@withContext Result.failure(
                        IOException(
                            "Jenis berkas ini belum didukung. Saat ini: txt, md, csv, " +
                            "docx, xlsx, pdf (berisi teks). Gambar lewat menu Gambar."
                        )
                    )
                }
            }
            // Text that is empty or only whitespace counts as a failure, so this path never yields
            // an Attachment with blank content.
            if (text.isBlank()) {
                Result.failure(IOException("Tidak ada teks yang bisa dibaca di berkas ini."))
            } else {
                Result.success(Attachment(name, text))
            }
        } catch (e: Exception) {
            // Only the message is copied into a new IOException, and the original exception is not
            // attached as its cause.
            Result.failure(IOException(e.message ?: "Gagal membaca berkas."))
        }
    }

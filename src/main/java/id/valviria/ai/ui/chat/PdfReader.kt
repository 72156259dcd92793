package id.valviria.ai.ui.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.IOException

/**
 * Baca teks dari PDF lewat PdfBox-Android. Hanya PDF berteks (bukan hasil scan/foto) yang bisa dibaca;
 * ukuran berkas dan jumlah halaman yang dibaca dibatasi.
 *
 * Kalau gagal baca (PDF scan/bergambar, atau PDF terkunci), hasilnya berisi pesan —
 * orangnya bisa melampirkan fotonya lewat Lampirkan > Gambar.
 */
fun readPdfAttachment(context: Context, uri: Uri, name: String): Result<Attachment> = runCatching {
    // The provider may not report a size; then this check is skipped and only the page cap limits
    // the work.
    val declaredSize = context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null }
    if (declaredSize != null && declaredSize > MAX_PDF_BYTES) {
        return Result.failure(IOException("PDF terlalu besar (maksimal 15 MB)."))
    }
    // PDFBox resources must be loaded before any document is parsed; the application context
    // avoids holding an Activity.
    PDFBoxResourceLoader.init(context.applicationContext)
    val text = context.contentResolver.openInputStream(uri)?.use { stream ->
        // A PDF that needs a password to open already fails in load, with PDFBox's own message.
        val loaded = try { PDDocument.load(stream) } catch (e: InvalidPasswordException) { throw IOException(LOCKED_PDF) }
        loaded.use { doc ->
            if (doc.isEncrypted) {
                // Kata sandi tidak diminta — berkas terkunci ditolak.
                throw IOException(LOCKED_PDF)
            }
            val stripper = PDFTextStripper().apply {
                startPage = 1
                // minOf keeps endPage in range for short files; a 40-page PDF reads pages 1 to 15
                // only.
                endPage = minOf(doc.numberOfPages, MAX_PDF_PAGES)
            }
            val extracted = stripper.getText(doc).trim()
            // The note counts every page, so a 40-page file says 15 of 40.
            if (doc.numberOfPages > MAX_PDF_PAGES) "$extracted\n[PDF dipotong: hanya $MAX_PDF_PAGES halaman pertama dibaca dari ${doc.numberOfPages}.]"
            else extracted
        }
    } ?: return Result.failure(IOException("PDF tidak dapat dibuka."))
    if (text.isBlank()) {
        return Result.failure(IOException("PDF ini tidak berisi teks (mungkin hasil scan/foto). Foto atau tangkapan layarnya bisa dilampirkan lewat Lampirkan > Gambar."))
    }
    Attachment(name = name, content = text)
}.onFailure { e ->
    // Selain Exception dan kehabisan memori, galat dilempar lagi apa adanya.
    if (e !is Exception && e !is OutOfMemoryError) throw e
}.recoverCatching { e ->
    throw IOException((e as? OutOfMemoryError)?.let { "Memori HP tidak cukup untuk PDF ini." } ?: (e.message ?: "Gagal membaca PDF."))
}

/**
 * 15 × 1024 × 1024 = 15,728,640 bytes, the limit named in the error message.
 */
private const val MAX_PDF_BYTES = 15L * 1024 * 1024
private const val MAX_PDF_PAGES = 15
private const val LOCKED_PDF = "PDF ini dikunci dengan kata sandi, jadi tidak bisa dibaca."

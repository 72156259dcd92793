package id.valviria.ai.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import id.valviria.ai.text.sampleSizeFor
import id.valviria.ai.text.scaledSize
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Gambar terlampir: nama tampil dan path JPEG hasil pengecilan di cache aplikasi.
data class ImageAttachment(val name: String, val path: String)

/**
 * Baca gambar dari [uri], kecilkan (sisi terpanjang ≤ MAX_IMAGE_SIDE) lalu simpan sebagai JPEG
 * di cache aplikasi; path-nya yang dikirim ke model.
 */
suspend fun prepareImage(context: Context, uri: Uri): Result<ImageAttachment> = withContext(Dispatchers.IO) {
    runCatching {
        val resolver = context.contentResolver
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "gambar"
        // Pass 1: only the size, so a large photo is never decoded at full resolution.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds decodeStream returns null; only the stream is checked here.
        (resolver.openInputStream(uri) ?: throw IOException("Gambar tidak dapat dibuka."))
            .use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Berkas ini bukan gambar yang bisa dibaca.")
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight) }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: throw IOException("Berkas ini bukan gambar yang bisa dibaca.")
        val (w, h) = scaledSize(decoded.width, decoded.height)
        val scaled = if (w == decoded.width && h == decoded.height) decoded
        else Bitmap.createScaledBitmap(decoded, w, h, true).also { decoded.recycle() }
        val dir = File(context.cacheDir, "images").apply { mkdirs() }
        val file = File(dir, "gambar_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { out ->
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw IOException("Gagal menyimpan gambar.")
        }
        scaled.recycle()
        ImageAttachment(name, file.absolutePath)
    }.recoverCatching { e ->
        throw IOException((e as? OutOfMemoryError)?.let { "Memori HP tidak cukup untuk gambar ini." } ?: (e.message ?: "Gagal membaca gambar."))
    }
}

package id.valviria.ai.ui.chat

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

// URI berkas foto kamera sementara di cache, dibagikan lewat FileProvider.
fun newCameraUri(context: Context): Uri {
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    dir.listFiles()?.forEach { it.delete() } // bersihkan sisa pemotretan sebelumnya
    // The timestamp makes each name fresh. Only the path is built; no file is created.
    val file = File(dir, "foto_${System.currentTimeMillis()}.jpg")
    // The authority must equal the app's packageName plus ".fileprovider".
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

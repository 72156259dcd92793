package id.valviria.ai.net

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Badan unduhan dari [url] yang bisa melanjutkan sendiri. [firstStream] adalah badan jawaban
 * pertama; bila koneksi putus (atau berakhir sebelum [declaredSize]), URL dibuka lagi dengan
 * `Range: bytes=<sudah dibaca>-` dan pembacaan berlanjut dari byte itu. Blocking; panggil di
 * luar main thread.
 */
class ResumableHttpStream(
    private val url: String,
    private val declaredSize: Long?,
    firstStream: InputStream,
) : InputStream() {
    private var current: InputStream = firstStream
    private var connection: HttpURLConnection? = null
    private var position = 0L
    // Consecutive resumes that brought no new byte; reset whenever data arrives.
    private var failedResumes = 0

    override fun read(): Int {
        val one = ByteArray(1)
        val n = read(one, 0, 1)
        return if (n < 0) -1 else one[0].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        while (true) {
            val n = try {
                current.read(b, off, len)
            } catch (e: IOException) {
                resume(e)
                continue
            }
            if (n < 0) {
                // Without a declared size the end of the body is the end of the file.
                if (declaredSize == null || position >= declaredSize) return -1
                resume(IOException("Koneksi berakhir sebelum berkas selesai."))
                continue
            }
            position += n
            failedResumes = 0
            return n
        }
    }

    /** Buka ulang dari [position]; setelah [MAX_RESUMES] kali gagal berturut-turut, lempar [cause]. */
    private fun resume(cause: IOException) {
        runCatching { current.close() }
        connection?.disconnect()
        if (++failedResumes > MAX_RESUMES) throw cause
        // The first retry goes at once; later ones wait a little longer each time for the network.
        if (failedResumes > 1) Thread.sleep(2_000L * (failedResumes - 1))
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Range", "bytes=$position-")
            }
        } catch (e: IOException) {
            throw cause
        }
        connection = conn
        val code = try { conn.responseCode } catch (e: IOException) { -1 }
        when (code) {
            // 206: the server sends from the asked byte on.
            206 -> current = conn.inputStream
            -1 -> current = FailingStream(cause)
            else -> {
                conn.disconnect()
                throw IOException("Server tidak bisa melanjutkan unduhan (kode $code).")
            }
        }
    }

    override fun close() {
        runCatching { current.close() }
        connection?.disconnect()
    }

    /** Stream that fails at once, so a resume that could not connect counts as another failed try. */
    private class FailingStream(private val error: IOException) : InputStream() {
        override fun read(): Int = throw error
    }

    private companion object {
        const val MAX_RESUMES = 3
    }
}

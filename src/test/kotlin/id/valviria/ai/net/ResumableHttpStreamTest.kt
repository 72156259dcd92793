/*
 * Checks that ResumableHttpStream continues a download after the server drops the connection
 * mid-body. serve starts a loopback server whose first answer promises the whole body but sends
 * only the first cut bytes. Later answers honour or ignore the Range header. Each test opens the
 * URL plainly, wraps the stream and reads to the end, then checks either the bytes and Range
 * headers or the error.
 */
package id.valviria.ai.net

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Job 8: the model download goes on after a dropped connection, from the byte already read. */
class ResumableHttpStreamTest {
    // java.util.Random: kotlin.random reads android.os.Build, which plain JUnit cannot load here.
    private val body = ByteArray(300_000).also { java.util.Random(7).nextBytes(it) }
    /**
     * Handler threads append each request's Range header in arrival order; the first request has
     * none, so it adds null.
     */
    private val ranges = Collections.synchronizedList(mutableListOf<String?>())
    private lateinit var server: HttpServer

    /** Serves [body]; the first answer stops after [cut] bytes and drops the connection. */
    private fun serve(cut: Int, honourRange: Boolean): String {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/model") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            ranges += range
            // When honourRange is false, every answer is a 200 from byte 0.
            val from = range?.takeIf { honourRange }?.let { Regex("""bytes=(\d+)-""").find(it)!!.groupValues[1].toInt() } ?: 0
            if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
            // The declared length is always the full remaining size. On the first answer the
            // server then sends fewer bytes, which the client sees as a broken body.
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            // Only the first request is cut; any retry gets the rest of the body.
            val end = if (ranges.size == 1) cut else body.size
            try {
                ex.responseBody.write(body, from, end - from)
                ex.responseBody.flush()
            } finally {
                // On the first answer this closes with bytes missing, which drops the connection.
                runCatching { ex.close() }
            }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/model"
    }

    private fun open(url: String): ResumableHttpStream {
        val conn = URL(url).openConnection() as HttpURLConnection
        assertEquals(200, conn.responseCode)
        // The URL and total length let the stream send its own Range request when the first stream
        // fails.
        return ResumableHttpStream(url, conn.contentLengthLong, conn.inputStream)
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun aDroppedDownloadResumesWithARangeRequestFromTheByteAlreadyRead() {
        val url = serve(cut = 120_000, honourRange = true)
        val got = open(url).use { it.readBytes() }
        assertArrayEquals(body, got)
        // Exactly one retry, starting at byte 120000, where the cut stream ended.
        assertEquals(listOf(null, "bytes=120000-"), ranges.toList())
    }

    @Test
    fun aServerThatCannotResumeEndsTheDownloadWithItsMessage() {
        // The retry gets a 200 with the full body from byte 0. Appending it would duplicate the
        // first 120000 bytes.
        val url = serve(cut = 120_000, honourRange = false)
        try {
            open(url).use { it.readBytes() }
            fail("a 200 answer to a Range request must not be appended")
        } catch (e: IOException) {
            assertTrue(e.message, e.message!!.contains("tidak bisa melanjutkan unduhan (kode 200)"))
        }
    }
}

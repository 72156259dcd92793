/*
 * Tests the client-side network helpers: server-URL normalisation, rupiah formatting and parsing,
 * and how httpJson turns HTTP outcomes into a Result. The last test runs a loopback HttpServer
 * that answers each path with a fixed status and body. It then checks the ApiException message and
 * status, or the parsed JSON, for each outcome.
 */
package id.valviria.ai.net

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NetRulesTest {
    @Test
    fun serverAddressNeedsHttpOrHttpsAndLosesTrailingSlash() {
        // Surrounding spaces and the trailing slash are removed.
        assertEquals("https://api.contoh.id", normalizeServerUrl("  https://api.contoh.id/ "))
        assertEquals("http://127.0.0.1:8099", normalizeServerUrl("http://127.0.0.1:8099"))
        // Each of these gives null: blank input, no scheme, another scheme, or no host.
        listOf("", "   ", "api.contoh.id", "ftp://api.contoh.id", "http://", "https:///").forEach {
            assertNull(it, normalizeServerUrl(it))
        }
    }

    @Test
    fun rupiahIsFormattedWithDotsAndOnlyWholePositiveAmountsParse() {
        assertEquals("Rp0", formatRupiah(0))
        assertEquals("Rp999", formatRupiah(999))
        assertEquals("Rp15.000", formatRupiah(15000))
        assertEquals("Rp1.234.567", formatRupiah(1_234_567))
        assertEquals(15000L, parseRupiah(" 15000 "))
        // Dots between groups of three, surrounding spaces and an Rp prefix are accepted.
        assertEquals(15000L, parseRupiah("15.000"))
        assertEquals(25000L, parseRupiah("Rp 25.000"))
        // Each is refused: a decimal comma, a minus sign, zero, a dot not followed by three
        // digits, an inner space, and a 13-digit amount.
        listOf("", "abc", "15,5", "-5", "0", "1.50", "15 000", "1234567890123").forEach {
            assertNull(it, parseRupiah(it))
        }
    }

    @Test
    fun httpJsonMapsServerMessagesBareStatusesBadBodiesAndUnreachableServers() {
        // Port 0 lets the OS pick a free loopback port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val replies = mapOf(
            "/msg" to (409 to """{"error":{"message":"Email sudah terdaftar."}}"""),
            "/bare" to (502 to "Bad Gateway"),
            "/notjson" to (200 to "<html>"),
            "/empty" to (200 to ""),
            "/ok" to (200 to """{"token":"t1"}"""),
        )
        // Set by the handler on every request, so it holds the header of the latest call.
        var seenAuth: String? = null
        server.createContext("/") { ex ->
            seenAuth = ex.requestHeaders.getFirst("Authorization")
            val (code, text) = replies.getValue(ex.requestURI.path)
            val bytes = text.toByteArray()
            // In this server, 0 would mean a chunked body, so an empty reply must pass -1, meaning
            // no body.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The base ends with '/' and every path starts with one. Replies are looked up by exact
        // path, so the cases pass only if httpJson joins them with a single slash.
        val base = "http://127.0.0.1:${server.address.port}/"
        try {
            runBlocking {
                // A JSON error.message becomes the exception message, with the HTTP status kept.
                val msg = httpJson(base, "POST", "/msg", null, org.json.JSONObject()).exceptionOrNull() as ApiException
                assertEquals("Email sudah terdaftar." to 409, msg.message to msg.status)
                // A non-JSON error body falls back to a message naming the code.
                val bare = httpJson(base, "GET", "/bare", null, null).exceptionOrNull() as ApiException
                assertEquals("Server menjawab kode 502." to 502, bare.message to bare.status)
                // A 200 answer whose body is not JSON is still a failure.
                val bad = httpJson(base, "GET", "/notjson", null, null).exceptionOrNull() as ApiException
                assertEquals("Jawaban server tidak dikenali.", bad.message)
                // An empty 200 body yields an empty JSONObject.
                assertEquals(0, httpJson(base, "GET", "/empty", null, null).getOrThrow().length())
                assertEquals("t1", httpJson(base, "GET", "/ok", "abc", null).getOrThrow().getString("token"))
                assertEquals("Bearer abc", seenAuth)
            }
        } finally {
            server.stop(0)
        }
        // Binds a free port and closes it at once, so nothing is listening there.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val down = runBlocking { httpJson("http://127.0.0.1:$closedPort", "GET", "/v1/plans", null, null) }
            .exceptionOrNull() as ApiException
        assertEquals("Tidak dapat terhubung ke server. Periksa alamat dan sambungan internet.", down.message)
        // No HTTP exchange happened, so there is no status.
        assertNull(down.status)
    }
}

/*
 * Stand-in for the Valviria app's server, which cannot be had here: the JSON-over-HTTP service that
 * net/ValviriaApi (plans, operator login, plan prices), net/UserApi (accounts, licence) and
 * net/PaymentApi (QRIS orders) talk to. It listens on 127.0.0.1 only and keeps users, tokens,
 * prices and orders in memory, all made by the requests it gets; only the plan list and the
 * starting prices are given when it starts, with the one operator account.
 *
 * - Billing stand-in: no payment provider behind it. Orders are made for the plan's current price
 *   and stay "pending"; sync answers "activated": false. Its qrUrl names this server over plain
 *   http and no image is served there (the app only loads QR images over https and says so).
 * - Licence-server stand-in: POST /v1/license/issue always refuses; no signing key exists here.
 *
 * Errors are {"error":{"message":...}} with their HTTP status, as the app's clients read them.
 * Start: main(port, operatorEmail, operatorPassword[, monthlyPrice[, yearlyPrice]]).
 */
package id.valviria.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubServer(
    port: Int,
    private val operatorEmail: String,
    private val operatorPassword: String,
    prices: Map<String, Long> = emptyMap(),
) {
    private class Plan(
        val code: String, val name: String, val features: List<String>, val days: Long,
        var price: Long?, var renewalPolicy: String = "new_customers_only",
    )
    private class User(val email: String, val password: String, var plan: String? = null, var endsAt: String? = null)
    private class Order(val id: String, val email: String, val planCode: String, val amount: Long, var status: String = "pending")
    private class HttpError(val status: Int, message: String) : Exception(message)

    private val plans = listOf(
        Plan("monthly", "Bulanan", listOf("Fitur A", "Model Gemma 4 E2B"), 30, prices["monthly"]),
        Plan("yearly", "Tahunan", listOf("Fitur A", "Fitur B", "Fitur C", "Model Gemma 4 E2B dan E4B"), 365, prices["yearly"]),
    )
    private val users = HashMap<String, User>()
    private val userTokens = HashMap<String, String>()
    private val adminTokens = HashSet<String>()
    private val orders = LinkedHashMap<String, Order>()

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { ex -> handle(ex) }
        }

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): StubServer = apply { server.start() }
    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            200 to route(ex.requestMethod, ex.requestURI.path.trimEnd('/').split("/").drop(1), ex)
        } catch (e: HttpError) {
            e.status to JSONObject().put("error", JSONObject().put("message", e.message))
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, p: List<String>, ex: HttpExchange): JSONObject {
        if (p.size < 2 || p[0] != "v1") throw HttpError(404, "Alamat tidak dikenal.")
        val key = "$method " + when {
            p.size == 3 && p[1] == "payments" && p[2] != "checkout" && p[2] != "sync" -> "payments/*"
            p.size == 5 && p[1] == "admin" && p[2] == "plans" && p[4] == "price" -> "admin/plans/*/price"
            else -> p.drop(1).joinToString("/")
        }
        val body = lazy { readBody(ex) }
        return when (key) {
            "GET plans" -> plansJson(editable = false)
            "POST auth/login" -> {
                if (body.value.optString("email") != operatorEmail || body.value.optString("password") != operatorPassword) {
                    throw HttpError(401, "Email atau kata sandi operator salah.")
                }
                JSONObject().put("token", UUID.randomUUID().toString().also { adminTokens += it })
            }
            "POST auth/logout" -> { adminTokens -= admin(ex); JSONObject() }
            "GET admin/plans" -> { admin(ex); plansJson(editable = true) }
            "PUT admin/plans/*/price" -> { admin(ex); setPrice(p[3], body.value) }
            "POST users/register" -> register(body.value)
            "POST users/login" -> {
                val u = users[body.value.optString("email").trim().lowercase()]
                if (u == null || u.password != body.value.optString("password")) throw HttpError(401, "Email atau kata sandi salah.")
                JSONObject().put("token", newUserToken(u.email))
            }
            "GET users/me" -> {
                val u = user(ex)
                val sub = u.plan?.let { JSONObject().put("plan", it).put("endsAt", u.endsAt) }
                JSONObject().put("email", u.email).put("subscription", sub ?: JSONObject.NULL)
            }
            "POST users/logout" -> { user(ex); userTokens.remove(bearer(ex)); JSONObject() }
            "POST payments/checkout" -> checkout(user(ex), body.value.optString("planCode"))
            "GET payments/*" -> {
                val u = user(ex)
                val o = orders[p[2]]?.takeIf { it.email == u.email } ?: throw HttpError(404, "Pesanan tidak ditemukan.")
                JSONObject().put("orderId", o.id).put("status", o.status).put("planCode", o.planCode).put("amount", o.amount)
            }
            "POST payments/sync" -> {
                val u = user(ex)
                JSONObject().put("activated", orders.values.any { it.email == u.email && it.status == "paid" })
            }
            "POST license/issue" -> {
                user(ex)
                throw HttpError(403, "Lisensi tidak diterbitkan: server lisensi tidak tersedia di sini.")
            }
            else -> throw HttpError(404, "Alamat tidak dikenal.")
        }
    }

    private fun readBody(ex: HttpExchange): JSONObject {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        return try {
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (e: Exception) {
            throw HttpError(400, "Permintaan tidak valid.")
        }
    }

    private fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun admin(ex: HttpExchange): String =
        bearer(ex)?.takeIf { it in adminTokens } ?: throw HttpError(401, "Sesi operator tidak berlaku.")

    private fun user(ex: HttpExchange): User =
        bearer(ex)?.let { userTokens[it] }?.let { users[it] } ?: throw HttpError(401, "Sesi tidak berlaku. Silakan masuk lagi.")

    private fun newUserToken(email: String): String = UUID.randomUUID().toString().also { userTokens[it] = email }

    private fun plansJson(editable: Boolean): JSONObject = JSONObject().put("plans", JSONArray().apply {
        for (plan in plans) put(
            JSONObject().put("code", plan.code).put("name", plan.name)
                .put("features", JSONArray(plan.features))
                .put("price", plan.price?.let { JSONObject().put("amount", it).put("currency", "IDR") } ?: JSONObject.NULL)
                .put("renewalPolicy", plan.renewalPolicy)
                .put("editable", editable)
        )
    })

    private fun setPrice(code: String, body: JSONObject): JSONObject {
        val plan = plans.firstOrNull { it.code == code } ?: throw HttpError(404, "Paket tidak ditemukan.")
        val amount = body.opt("amount")
        if (amount !is Number || amount.toDouble() != amount.toLong().toDouble() || amount.toLong() <= 0) {
            throw HttpError(400, "Harga harus angka bulat lebih dari 0.")
        }
        val policy = body.optString("renewalPolicy")
        if (policy != "include_renewals" && policy != "new_customers_only") throw HttpError(400, "renewalPolicy tidak dikenal.")
        plan.price = amount.toLong()
        plan.renewalPolicy = policy
        return JSONObject().put("code", plan.code).put("price", JSONObject().put("amount", plan.price))
    }

    private fun register(body: JSONObject): JSONObject {
        val email = body.optString("email").trim().lowercase()
        val password = body.optString("password")
        if (!email.contains("@")) throw HttpError(400, "Email tidak valid.")
        if (password.length < 12) throw HttpError(400, "Kata sandi minimal 12 karakter.")
        if (email in users) throw HttpError(409, "Email sudah terdaftar. Silakan masuk.")
        users[email] = User(email, password)
        return JSONObject().put("token", newUserToken(email))
    }

    private fun checkout(user: User, planCode: String): JSONObject {
        val plan = plans.firstOrNull { it.code == planCode } ?: throw HttpError(404, "Paket tidak ditemukan.")
        val amount = plan.price ?: throw HttpError(409, "Harga paket belum ditetapkan.")
        val order = Order("ORD-${orders.size + 1}", user.email, plan.code, amount)
        orders[order.id] = order
        return JSONObject().put("orderId", order.id).put("amount", amount).put("planCode", plan.code)
            .put("qrUrl", "$baseUrl/v1/payments/${order.id}/qr")
    }
}

/** args: port operatorEmail operatorPassword [monthlyPrice [yearlyPrice]] */
fun main(args: Array<String>) {
    require(args.size >= 3) { "usage: <port> <operatorEmail> <operatorPassword> [monthlyPrice [yearlyPrice]]" }
    val prices = listOf("monthly", "yearly").zip(args.drop(3).map { it.toLong() }).toMap()
    val server = StubServer(args[0].toInt(), args[1], args[2], prices).start()
    println("Valviria stub server: ${server.baseUrl} (operator ${args[1]})")
    Thread.currentThread().join()
}

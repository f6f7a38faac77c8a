// Stand-in for the app's backend (the web app's API and its update feed), which can't be had
// here: a small HTTP server on this machine that serves the calls http.ApiService and
// app.update.UpdateChecker make. It keeps the alerts, panics, chat messages (each given a server
// id) and FCM tokens it is sent and answers from them; every API call needs an auth_token cookie
// holding a JWT whose exp is in the future (else 401). The update feed answers from the release
// description it is given (404 while there is none). Tests start it in-process on a free port;
// the start (AppStart) starts it too.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class BackendStub(
    /** JSON of the release the update feed offers: version_code, version_name, is_stable, ... */
    @Volatile var release: String? = null
) {
    data class User(val id: Int, val name: String)
    data class ChatEntry(val id: Long, val nodeId: Int, val userId: Int, val userName: String, val message: String, val createdAt: String)
    data class Received(val user: User, val body: JsonObject)

    val alerts = CopyOnWriteArrayList<Received>()
    val panics = CopyOnWriteArrayList<Received>()
    val fcmTokens = CopyOnWriteArrayList<Received>()
    val chatMessages = CopyOnWriteArrayList<ChatEntry>()

    private val nextId = AtomicLong(1000)
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Base URL to give the app (the app.base_url setting). */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): BackendStub = apply {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.start()
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        if (method == "GET" && path == "/api/update/latest") {
            val current = release
            return if (current == null) reply(exchange, 404, mapOf("success" to false, "message" to "Sin versiones"))
            else reply(exchange, 200, JsonParser.parseString(current))
        }
        val user = authenticate(exchange)
            ?: return reply(exchange, 401, mapOf("success" to false, "message" to "Token invalido o expirado"))
        val body = if (method == "POST") JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject else JsonObject()
        when ("$method $path") {
            "GET /api/chat/messages" -> {
                val query = query(exchange)
                val nodeId = query["node_id"]?.toIntOrNull() ?: return reply(exchange, 400, mapOf("success" to false, "message" to "node_id requerido"))
                val lastId = query["last_id"]?.toLongOrNull() ?: 0L
                val messages = chatMessages.filter { it.nodeId == nodeId && it.id > lastId }.sortedBy { it.id }
                    .map { mapOf("id" to it.id, "message" to it.message, "userId" to it.userId, "userName" to it.userName, "createdAt" to it.createdAt) }
                reply(exchange, 200, mapOf("success" to true, "messages" to messages))
            }
            "POST /api/chat/messages" -> {
                val text = body.get("message")?.asString
                if (!body.has("node_id") || text.isNullOrBlank()) return reply(exchange, 400, mapOf("success" to false, "message" to "Mensaje invalido"))
                val entry = ChatEntry(nextId.incrementAndGet(), body.get("node_id").asInt, user.id, user.name, text, Instant.now().toString())
                chatMessages.add(entry)
                reply(exchange, 200, mapOf("success" to true, "id" to entry.id))
            }
            "POST /api/alerts" -> {
                alerts.add(Received(user, body))
                reply(exchange, 200, mapOf("success" to true, "message" to "Alerta registrada", "id" to nextId.incrementAndGet()))
            }
            "POST /api/alerts/panic" -> {
                panics.add(Received(user, body))
                reply(exchange, 200, mapOf("success" to true, "message" to "Emergencia registrada", "id" to nextId.incrementAndGet(), "is_panic" to true))
            }
            "POST /api/fcm/token" -> {
                fcmTokens.add(Received(user, body))
                reply(exchange, 200, mapOf("success" to true, "message" to "Token registrado"))
            }
            else -> reply(exchange, 404, mapOf("success" to false, "message" to "No encontrado"))
        }
    }

    /** The user of the request's auth_token JWT, or null when there is none or it has expired. */
    private fun authenticate(exchange: HttpExchange): User? {
        val token = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(";") }
            .map { it.trim() }
            .firstOrNull { it.startsWith("auth_token=") }
            ?.substringAfter("auth_token=")
            ?: return null
        val parts = token.split(".")
        if (parts.size != 3) return null
        val claims = try {
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
        } catch (e: Exception) {
            return null
        }
        val exp = claims.get("exp")?.asLong ?: return null
        if (exp <= Instant.now().epochSecond) return null
        return User(claims.get("user_id")?.asInt ?: 0, claims.get("user_name")?.asString ?: "")
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun reply(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

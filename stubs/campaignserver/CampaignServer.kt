// Stand-in for the campaign server that com.obnenor.gandalf.network talks to: a small HTTP server on this machine
// answering the client's JSON-RPC 2.0 calls (POST to its root): getToken, reissueToken, getContext (the context
// JSON it is given) and store (the events it receives are kept and can be read back). A token that is unknown or
// stale is refused with the invalid-token error (401), so the client reissues it. It also answers a cross-promotion
// click (a GET of the attribution SDK's link, when that link is pointed here) with the redirect to the store page.
// Run: campaignserver.CampaignServerKt <port> <context.json>, then start the app with -Dgandalf.server.url=<its url>.
package campaignserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CampaignServer(private val context: String, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    /** Tokens issued, to whether they are still valid; a stale one can only be reissued. */
    private val tokens = ConcurrentHashMap<String, Boolean>()
    private val stored = ConcurrentHashMap<String, MutableList<JsonElement>>()

    /** The methods received, in order. */
    val calls: MutableList<String> = CopyOnWriteArrayList()

    /** The params of the last call of each method. */
    val lastParams = ConcurrentHashMap<String, JsonElement>()

    /** The cross-promotion links clicked, as requested. */
    val clicks: MutableList<String> = CopyOnWriteArrayList()

    /** While true every call gets HTTP 503, as from a server that is down; refused counts them. */
    @Volatile var unavailable = false
    @Volatile var refused = 0

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { handle(it) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Every token issued so far turns stale, as when tokens expire. */
    fun expireTokens() = tokens.replaceAll { _, _ -> false }

    /** The events stored under a model, e.g. "SessionEvent". */
    fun events(model: String): List<JsonObject> = stored[model].orEmpty().map { it.asJsonObject }

    private fun issueToken() = JsonObject().apply {
        val token = UUID.randomUUID().toString()
        tokens[token] = true
        addProperty("token", token)
    }

    private fun result(method: String, auth: String, params: JsonElement?): JsonElement? = when (method) {
        "getToken" -> issueToken()
        "reissueToken" -> if (tokens.remove(auth.removePrefix("JWT ")) != null) issueToken() else null
        "getContext" -> if (tokens[auth.removePrefix("JWT ")] == true) JsonObject().apply { add("context", JsonParser.parseString(context)) } else null
        "store" -> if (tokens[auth] == true) JsonObject().apply {
            val store = params!!.asJsonObject
            stored.getOrPut(store.get("model").asString) { CopyOnWriteArrayList() }.addAll(store.getAsJsonArray("objects"))
            addProperty("success", true)
        } else null
        else -> null
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        if (unavailable) return@use it.sendResponseHeaders(503, -1).also { refused++ }
        if (it.requestMethod == "GET") {
            clicks += it.requestURI.toString()
            it.responseHeaders.add("Location", "market://details?id=" + it.requestURI.path.trim('/'))
            return@use it.sendResponseHeaders(302, -1)
        }
        val request = JsonParser.parseString(it.requestBody.reader().readText()).asJsonObject
        val method = request.get("method").asString
        val params = request.get("params")
        calls += method
        params?.let { p -> lastParams[method] = p }
        val reply = JsonObject().apply { addProperty("jsonrpc", "2.0"); add("id", request.get("id")) }
        val known = method in listOf("getToken", "reissueToken", "getContext", "store")
        val result = result(method, it.requestHeaders.getFirst("Authorization").orEmpty(), params)
        if (result != null) reply.add("result", result) else reply.add("error", JsonObject().apply {
            addProperty("code", if (known) 401 else -32601)
            addProperty("message", if (known) "Invalid token" else "Method not found")
        })
        val bytes = reply.toString().toByteArray()
        it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        it.sendResponseHeaders(200, bytes.size.toLong())
        it.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val server = CampaignServer(File(args[1]).readText(), args[0].toInt()).start()
    println("Campaign server stand-in at ${server.url}")
}

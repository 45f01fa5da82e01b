// Stand-in for the Space server and Slack's Web API, which can't be had here: it serves
// ../shared/space-protocol.md sections 1 to 5 on 127.0.0.1 from a seed file, keeps tokens and
// messages in memory and prints each stored message on one line.
// Usage: SpaceServerKt <port> <seed.json>
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class SpaceServer(seed: JsonObject) {
    private val app = seed["app"]!!.jsonObject
    private val appName = app.string("name")
    private val slackToken = seed.string("slackToken")
    private val reviews = seed["reviews"]!!.jsonArray.map { it.jsonObject }
    private val tokens = mutableSetOf<String>()
    private val channels = mutableMapOf<String, MutableList<JsonObject>>()

    fun answer(exchange: HttpExchange): Pair<Int, JsonElement> {
        val path = exchange.requestURI.path
        val authorization = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val body = exchange.requestBody.readBytes().decodeToString()
        val query = form(exchange.requestURI.rawQuery)
        return when {
            path.endsWith("/chat.postMessage") -> postToSlack(authorization, Json.parseToJsonElement(body).jsonObject)
            path == "/oauth/token" -> issueToken(authorization, form(body))
            // Issued tokens stay valid for the server's whole life even though expires_in says
            // 600, unlike Space, whose tokens expire.
            authorization.removePrefix("Bearer ") !in tokens -> error(401, "unauthorized")
            path == "/api/http/chats/messages" -> 200 to buildJsonObject {
                val messages = channels[query["channel"]].orEmpty()
                val sorted = if (query["sorting"] == "FromNewestToOldest") messages.reversed() else messages
                put("messages", JsonArray(sorted.take(query["batchSize"]?.toInt() ?: sorted.size)))
            }
            path == "/api/http/chats/messages/send-message" -> 200 to storeMessage(Json.parseToJsonElement(body).jsonObject)
            else -> codeReview(path)
        }
    }

    private fun issueToken(authorization: String, form: Map<String, String>): Pair<Int, JsonElement> {
        val credentials = Base64.getDecoder().decode(authorization.removePrefix("Basic ")).decodeToString()
        if (credentials != "${app.string("clientId")}:${app.string("clientSecret")}" || form["grant_type"] != "client_credentials") {
            return error(401, "invalid_client")
        }
        val token = UUID.randomUUID().toString()
        tokens += token
        return 200 to buildJsonObject {
            put("access_token", token)
            put("token_type", "Bearer")
            put("expires_in", 600)
        }
    }

    private fun codeReview(path: String): Pair<Int, JsonElement> {
        // Only key: projects and number: reviews are matched, so an id: review identifier gets 404
        // here, unlike Space, which accepts both forms.
        val (project, number) = Regex("/api/http/projects/key:([^/]+)/code-reviews/number:(\\d+)").matchEntire(path)
            ?.destructured ?: return error(404, "not found")
        val review = reviews.firstOrNull { it.string("project") == project && it.string("number") == number }
            ?: return error(404, "no review $number in $project")
        return 200 to buildJsonObject {
            put("className", "MergeRequestRecord")
            put("createdAt", review["createdAt"]!!)
            put("state", review["state"]!!)
        }
    }

    private fun storeMessage(request: JsonObject): JsonObject {
        val channel = request.string("channel")
        val text = request["content"]!!.jsonObject.string("text")
        val message = buildJsonObject {
            putJsonObject("author") { put("name", appName) }
            put("text", text.replace(Regex(":(?!\\d+:)([\\w+-]+):"), ":\u200B$1\u200B:"))
        }
        channels.getOrPut(channel) { mutableListOf() } += message
        println("$channel $message")
        return message
    }

    /**
     * Any channel name, even an empty one, is accepted, unlike Slack, which answers ok false with
     * channel_not_found for an unknown channel.
     */
    private fun postToSlack(authorization: String, request: JsonObject): Pair<Int, JsonElement> {
        if (authorization != "Bearer $slackToken") return 200 to buildJsonObject {
            put("ok", false)
            put("error", "invalid_auth")
        }
        println("slack:${request.string("channel")} $request")
        val now = System.currentTimeMillis()
        return 200 to buildJsonObject {
            put("ok", true)
            put("channel", request.string("channel"))
            put("ts", "%d.%06d".format(now / 1000, now % 1000 * 1000))
        }
    }

    private fun error(status: Int, message: String) = status to buildJsonObject { put("error", message) }

    private fun form(text: String?): Map<String, String> = text.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun JsonObject.string(name: String) = this[name]!!.jsonPrimitive.content
}

fun main(args: Array<String>) {
    val spaceServer = SpaceServer(Json.parseToJsonElement(File(args[1]).readText()).jsonObject)
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", args[0].toInt()), 0)
    server.createContext("/") { exchange ->
        val (status, body) = spaceServer.answer(exchange)
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    println("Space stand-in listening on http://127.0.0.1:${server.address.port}")
}

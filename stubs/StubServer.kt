// A stand-in for a Talmevo server, which cannot be had here: every event it streams is computed from
// the request it got, in the wire format that TalmevoClient reads.
package ai.talmevo.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Serves POST /v1/text/stream on 127.0.0.1, port args[0] (8080 by default): start, a reasoning-delta,
 * "You said: <last user message>" a word a text-delta, usage, then finish.
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8080
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/v1/text/stream") { exchange ->
        val request = Json.parseToJsonElement(exchange.requestBody.reader().readText()).jsonObject
        val model = request.getValue("model").jsonPrimitive.content
        // Each message as (role, content).
        val messages = request.getValue("messages").jsonArray.map { it.jsonObject }
            .map { it.getValue("role").jsonPrimitive.content to it.getValue("content").jsonPrimitive.content }
        val prompt = messages.lastOrNull { it.first == "user" }?.second.orEmpty()
        val words = "You said: $prompt".split(" ")
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.bufferedWriter().use { out ->
            fun send(type: String, fields: JsonObjectBuilder.() -> Unit) {
                out.write("data: ${buildJsonObject { put("type", type); fields() }}\n\n")
                out.flush()
            }
            send("start") { putJsonObject("talmevo") { put("model", model); put("messages", messages.size) } }
            send("reasoning-delta") { put("text", "Read ${messages.size} messages.") }
            words.forEachIndexed { i, word -> send("text-delta") { put("text", if (i == 0) word else " $word") } }
            send("usage") {
                put("inputTokens", messages.sumOf { it.second.split(" ").count(String::isNotBlank) })
                put("outputTokens", words.size)
            }
            send("finish") { putJsonObject("talmevo") { put("model", model) } }
        }
    }
    server.start()
    println("Stand-in Talmevo server on http://localhost:$port")
}

/*
 * Turns a TextRequest into a POST and the answer's server-sent events into a Flow of StreamEvent.
 * streamText builds the JSON body and opens an OkHttp EventSource. It bridges the listener
 * callbacks into a callbackFlow: each event's data is decoded by parse and sent downstream, a
 * normal close ends the flow, and a failure closes it with an IOException. asText flattens JSON
 * values to strings, both for event fields and for governance metadata.
 */
package ai.talmevo.core

import java.io.IOException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * Talks to a Talmevo server over HTTP: posts a request and reads its answer's server-sent events.
 */
class TalmevoClient(
    private val baseUrl: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    /**
     * Cold: collecting makes the call, and cancelling the collector cancels it. A non-2xx answer or
     * a broken connection ends the flow with an IOException.
     */
    fun streamText(request: TextRequest): Flow<StreamEvent> = callbackFlow {
        // Only model and messages go into the body, in that order, as in
        // {"model":"m","messages":[{"role":"user","content":"hi"}]}.
        val body = buildJsonObject {
            put("model", request.model)
            putJsonArray("messages") {
                request.messages.forEach { addJsonObject { put("role", it.role); put("content", it.content) } }
            }
        }
        val call = Request.Builder()
            .url("$baseUrl/v1/text/stream")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val source = EventSources.createFactory(http).newEventSource(call, object : EventSourceListener() {
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // This blocks OkHttp's reader thread until the collector has room, so a slow
                // collector slows reading instead of losing events. parse runs on that thread too.
                // The send result is ignored, so an event arriving after the channel has closed is
                // dropped.
                trySendBlocking(parse(data))
            }

            override fun onClosed(eventSource: EventSource) {
                close()
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                // Without a throwable the text falls back to the status code, so a 500 answer
                // gives "Talmevo stream failed: HTTP 500". The throwable, when there is one, is
                // kept as the cause.
                close(IOException("Talmevo stream failed: " + (t?.message ?: "HTTP ${response?.code}"), t))
            }
        })
        // The producer stays suspended here until the channel closes or the collector is
        // cancelled; cancelling the EventSource then stops the HTTP call.
        awaitClose { source.cancel() }
    }

    private fun parse(data: String): StreamEvent {
        val json = Json.parseToJsonElement(data).jsonObject
        // getValue throws NoSuchElementException for an absent key, so an event lacking a field
        // its type needs makes parsing fail.
        fun text(key: String) = json.getValue(key).asText()
        // A talmevo member that is missing or not an object gives null, so {"type":"finish"}
        // becomes Finish(null). Non-string values become their JSON text, so "messages":1 maps to
        // "1".
        fun talmevo() = (json["talmevo"] as? JsonObject)?.let { GovernanceMetadata(it.mapValues { (_, v) -> v.asText() }) }
        return when (val type = text("type")) {
            "start" -> StreamEvent.Start(talmevo())
            "text-delta" -> StreamEvent.TextDelta(text("text"))
            "reasoning-delta" -> StreamEvent.ReasoningDelta(text("text"))
            "tool-call-start" -> StreamEvent.ToolCallStart(text("id"), text("name"))
            "tool-call-delta" -> StreamEvent.ToolCallDelta(text("id"), text("arguments"))
            "tool-call-complete" -> StreamEvent.ToolCallComplete(ToolCall(text("id"), text("name"), text("arguments")))
            "usage" -> StreamEvent.Usage(text("inputTokens").toInt(), text("outputTokens").toInt())
            "finish" -> StreamEvent.Finish(talmevo())
            "error" -> StreamEvent.Error(text("message"))
            else -> StreamEvent.ProviderEvent(type, data)
        }
    }

    // A string's content without quotes; any other value as its JSON text.
    private fun JsonElement.asText() = (this as? JsonPrimitive)?.content ?: toString()
}

/*
 * Tests TalmevoClient against a MockWebServer that is started when the test instance is built and
 * closed after each test. answer enqueues one 200 text/event-stream response whose body frames
 * each JSON string as a data event, so a test lists the events in the order the client should emit
 * them. The first test checks the posted body and the decoding of every event type. The second
 * runs a TalmevoChatState over the client, joining the scope's child jobs after each send so that
 * the stream has ended before the asserts.
 */
package ai.talmevo.core

import ai.talmevo.compose.TalmevoChatState
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers.Companion.headersOf

/**
 * TalmevoClient against mockwebserver3, alone and under TalmevoChatState.
 */
class TalmevoClientTest {
    private val server = MockWebServer().apply { start() }
    private val client = TalmevoClient("http://${server.hostName}:${server.port}")

    /**
     * Each event is written as "data: <json>" plus a blank line, with no id or event field, so
     * only data reaches onEvent.
     */
    private fun answer(vararg events: String) = server.enqueue(
        MockResponse(200, headersOf("Content-Type", "text/event-stream"), events.joinToString("") { "data: $it\n\n" }),
    )

    @Test
    fun streamTextPostsTheRequestAndReadsEachEventType() = runBlocking {
        // ping is unknown to parse and should come back as a ProviderEvent holding the raw JSON.
        // The numeric talmevo value 1 should arrive as "1", and usage numbers are read through
        // toInt.
        answer(
            """{"type":"start","talmevo":{"model":"m","messages":1}}""",
            """{"type":"text-delta","text":"Hi"}""",
            """{"type":"reasoning-delta","text":"r"}""",
            """{"type":"tool-call-start","id":"1","name":"f"}""",
            """{"type":"tool-call-delta","id":"1","arguments":"{}"}""",
            """{"type":"tool-call-complete","id":"1","name":"f","arguments":"{}"}""",
            """{"type":"usage","inputTokens":1,"outputTokens":2}""",
            """{"type":"finish"}""",
            """{"type":"error","message":"bad"}""",
            """{"type":"ping"}""",
        )
        // toList collects until the body ends, when onClosed closes the flow.
        val events = client.streamText(TextRequest("m", listOf(ChatMessage("user", "hi")))).toList()
        val request = server.takeRequest()
        assertEquals("POST /v1/text/stream", "${request.method} ${request.target}")
        // Field order follows insertion into buildJsonObject: model first, then messages.
        assertEquals("""{"model":"m","messages":[{"role":"user","content":"hi"}]}""", request.body?.utf8())
        assertEquals(
            listOf(
                StreamEvent.Start(GovernanceMetadata(mapOf("model" to "m", "messages" to "1"))),
                StreamEvent.TextDelta("Hi"),
                StreamEvent.ReasoningDelta("r"),
                StreamEvent.ToolCallStart("1", "f"),
                StreamEvent.ToolCallDelta("1", "{}"),
                StreamEvent.ToolCallComplete(ToolCall("1", "f", "{}")),
                StreamEvent.Usage(1, 2),
                StreamEvent.Finish(null),
                StreamEvent.Error("bad"),
                StreamEvent.ProviderEvent("ping", """{"type":"ping"}"""),
            ),
            events,
        )
    }

    @Test
    fun chatSendsThroughTheClientAndShowsANon2xxAnswer() = runBlocking {
        answer("""{"type":"text-delta","text":"Hello"}""", """{"type":"finish","talmevo":{"model":"m"}}""")
        // This second response serves the second send. Its 500 ends in onFailure without a
        // throwable, so the error text falls back to the status code.
        server.enqueue(MockResponse(500, headersOf(), ""))
        val chat = TalmevoChatState(client, "m", this)
        chat.send("hi")
        // Joining the scope's children waits for the first reply to end; a second send made during
        // it would be ignored.
        coroutineContext.job.children.forEach { it.join() }
        assertEquals("Hello", chat.messages[1].text)
        assertEquals(mapOf("model" to "m"), chat.messages[1].governance?.fields)
        chat.send("again")
        coroutineContext.job.children.forEach { it.join() }
        assertEquals("Talmevo stream failed: HTTP 500", chat.error)
    }

    @AfterTest
    fun close() = server.close()
}

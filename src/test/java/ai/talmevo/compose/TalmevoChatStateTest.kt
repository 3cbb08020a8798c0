/*
 * Checks the chat state on runTest's TestScope with fake stream functions that return fixed flows;
 * advanceUntilIdle and runCurrent move the virtual clock. echoChat and slowChat are the two
 * recurring fakes. The resume test instead passes a TalmevoChatTransport, which receives the last
 * event id and emits ResumableStreamEvents that carry ids. requests records every TextRequest the
 * recording fakes see, so tests can assert which history was sent.
 */
package ai.talmevo.compose

import ai.talmevo.core.ChatMessage
import ai.talmevo.core.GovernanceMetadata
import ai.talmevo.core.StreamEvent
import ai.talmevo.core.TextRequest
import ai.talmevo.core.ToolCall
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

/**
 * What the chat does (send, edit, regenerate, resume, stop, reset, errors), through a stream function
 * and through a TalmevoChatTransport.
 */
class TalmevoChatStateTest {
    /**
     * Only echoChat and the first test's stream function add to this, so its size counts the
     * streams those chats started.
     */
    private val requests = mutableListOf<TextRequest>()

    // Answers each request with "re: <last message>".
    private fun TestScope.echoChat() = TalmevoChatState("m", this) { request ->
        requests += request
        // last() throws on an empty history; every chat here sends a user turn first.
        flowOf(StreamEvent.TextDelta("re: " + request.messages.last().content))
    }

    // Streams "a" at once and "b" a second later.
    private fun TestScope.slowChat() = TalmevoChatState("m", this) {
        // The delay lets a test act between the two deltas: runCurrent runs up to it, so only "a"
        // has streamed.
        flow {
            emit(StreamEvent.TextDelta("a"))
            delay(1000)
            emit(StreamEvent.TextDelta("b"))
        }
    }

    private fun TalmevoChatState.texts() = messages.map { it.text }

    @Test
    fun sendStreamsTheReplyIntoThePlaceholder() = runTest {
        val governance = GovernanceMetadata(mapOf("model" to "m"))
        val chat = TalmevoChatState("m", this) { request ->
            requests += request
            flowOf(
                StreamEvent.TextDelta("Hel"),
                StreamEvent.TextDelta("lo"),
                StreamEvent.ReasoningDelta("thought"),
                StreamEvent.ToolCallComplete(ToolCall("1", "search", "{}")),
                StreamEvent.Finish(governance),
            )
        }
        // Padding around the prompt is expected to be trimmed before it reaches the request.
        chat.send("  hi ")
        advanceUntilIdle()
        assertEquals(listOf(TextRequest("m", listOf(ChatMessage("user", "hi")))), requests)
        val reply = chat.messages[1]
        val toolCalls = listOf(ToolCall("1", "search", "{}"))
        // The deltas "Hel" and "lo" are expected to concatenate into "Hello". The id is taken from
        // the reply itself because it is generated.
        assertEquals(TalmevoUiMessage(reply.id, MessageRole.Assistant, "Hello", "thought", toolCalls, governance), reply)
        assertFalse(chat.isStreaming)
    }

    @Test
    fun sendIgnoresABlankPromptAndASendWhileStreaming() = runTest {
        val chat = echoChat()
        chat.send("  ")
        chat.send("a")
        // Nothing has run yet, so "a" is still streaming when "b" is sent, and the expected chat
        // shows no trace of "b".
        chat.send("b")
        advanceUntilIdle()
        assertEquals(listOf("a", "re: a"), chat.texts())
    }

    @Test
    fun editRewritesTheUserTurnAndDropsAllAfterIt() = runTest {
        val chat = echoChat()
        chat.send("a")
        advanceUntilIdle()
        chat.send("b")
        advanceUntilIdle()
        // Editing the first user turn drops it and everything after it. The history a, re: a, b,
        // re: b is thus replaced by "c" alone, which is the only message sent.
        chat.edit(chat.messages[0].id, "c")
        advanceUntilIdle()
        assertEquals(listOf("c", "re: c"), chat.texts())
        assertEquals(listOf(ChatMessage("user", "c")), requests.last().messages)
    }

    @Test
    fun regenerateDropsTheNamedReplyAndAllAfterIt() = runTest {
        val chat = echoChat()
        chat.send("a")
        advanceUntilIdle()
        chat.send("b")
        advanceUntilIdle()
        chat.regenerate(chat.messages[0].id)  // a user turn: nothing happens
        // This drops "re: a" and all after it, leaving [a]. The new stream answers "re: a" again,
        // which makes the third request.
        chat.regenerate(chat.messages[1].id)
        advanceUntilIdle()
        assertEquals(listOf("a", "re: a"), chat.texts())
        assertEquals(3, requests.size)
        // With no id, the last reply is regenerated in place, adding a fourth request but leaving
        // the texts unchanged.
        chat.regenerate()
        advanceUntilIdle()
        assertEquals(listOf("a", "re: a"), chat.texts())
        assertEquals(4, requests.size)
    }

    @Test
    fun resumeStreamsOnFromTheLastEventIdIntoTheSameMessage() = runTest {
        val cursors = mutableListOf<String?>()
        // resumeFrom is null on the first call, then the id of the last event received, here "1".
        val chat = TalmevoChatState("m", this, TalmevoChatTransport { _, resumeFrom ->
            cursors += resumeFrom
            flow {
                if (resumeFrom == null) {
                    emit(ResumableStreamEvent("1", StreamEvent.TextDelta("Hel")))
                    // Failing after event "1" leaves a partial "Hel". Resuming is expected to
                    // append "lo" to that same assistant message, giving "Hello", and to clear the
                    // error.
                    throw IOException("dropped")
                }
                emit(ResumableStreamEvent("2", StreamEvent.TextDelta("lo")))
            }
        })
        chat.send("hi")
        advanceUntilIdle()
        assertEquals("dropped", chat.error)
        assertTrue(chat.canResume)
        chat.resume()
        advanceUntilIdle()
        assertEquals(listOf(null, "1"), cursors)
        assertEquals(listOf("hi", "Hello"), chat.texts())
        assertEquals("2", chat.lastEventId)
        assertNull(chat.error)
        assertFalse(chat.canResume)
    }

    @Test
    fun aFailedStreamWithoutIdsShowsItsErrorAndCannotResume() = runTest {
        var calls = 0
        // A plain stream function yields events without ids, so there is nothing to resume from.
        // The test expects resume not to call the function again, so calls stays 1.
        val chat = TalmevoChatState("m", this) {
            calls++
            flow { throw IOException("offline") }
        }
        chat.send("hi")
        advanceUntilIdle()
        assertEquals("offline", chat.error)
        assertFalse(chat.canResume)
        chat.resume()
        advanceUntilIdle()
        assertEquals(1, calls)
    }

    @Test
    fun anErrorEventSetsErrorWhileTheStreamGoesOn() = runTest {
        val chat = TalmevoChatState("m", this) {
            // An Error event sets error without ending collection: the later "b" still lands,
            // giving "ab".
            flowOf(StreamEvent.TextDelta("a"), StreamEvent.Error("bad"), StreamEvent.TextDelta("b"))
        }
        chat.send("hi")
        advanceUntilIdle()
        assertEquals("bad", chat.error)
        assertEquals("ab", chat.messages[1].text)
    }

    @Test
    fun editAndStopCancelTheRunningStreamWithoutAnError() = runTest {
        val chat = slowChat()
        chat.send("hi")
        runCurrent()
        // Editing with the same text still restarts the reply, and the cancelled stream must not
        // show up as an error.
        chat.edit(chat.messages[0].id, "hi")  // cancels the stream and starts another
        runCurrent()
        assertTrue(chat.isStreaming)
        chat.stop()
        advanceUntilIdle()
        assertFalse(chat.isStreaming)
        assertNull(chat.error)
        // Only "a" remains because the second stream was stopped during its delay, before "b".
        assertEquals("a", chat.messages[1].text)
    }

    @Test
    fun resetClearsTheChatAndDropsLateEvents() = runTest {
        val chat = slowChat()
        chat.send("hi")
        runCurrent()
        // reset comes during slowChat's delay. advanceUntilIdle would otherwise deliver "b", so
        // the empty message list shows that the late event was dropped.
        chat.reset()
        advanceUntilIdle()
        assertTrue(chat.messages.isEmpty())
        assertFalse(chat.isStreaming)
    }
}

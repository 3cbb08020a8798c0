package ai.talmevo.compose

import ai.talmevo.core.ChatMessage
import ai.talmevo.core.TalmevoClient
import ai.talmevo.core.StreamEvent
import ai.talmevo.core.TextRequest

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow

/**
 * Holds one chat as Compose state and runs at most one stream at a time.
 */
@Stable
class TalmevoChatState internal constructor(
    private val model: String,
    private val scope: CoroutineScope,
    private val stream: (TextRequest) -> Flow<StreamEvent>,
) {
    /**
     * Streams through the client's streamText; the internal constructor lets any stream function
     * be supplied.
     */
    constructor(client: TalmevoClient, model: String, scope: CoroutineScope) :
        this(model, scope, client::streamText)

    private val mutableMessages = mutableStateListOf<TalmevoUiMessage>()
    val messages: List<TalmevoUiMessage>
        get() = mutableMessages

    var isStreaming by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    private var streamJob: Job? = null

    fun send(prompt: String) {
        val text = prompt.trim()
        // Blank prompts, and prompts sent while a stream is running, are dropped.
        if (text.isEmpty() || isStreaming) return
        mutableMessages += TalmevoUiMessage(role = MessageRole.User, text = text)
        mutableMessages += TalmevoUiMessage(role = MessageRole.Assistant, text = "")
        // Every event of this stream is applied at this placeholder's index.
        val assistantIndex = mutableMessages.lastIndex
        isStreaming = true
        error = null
        streamJob = scope.launch {
            try {
                // History excludes the empty assistant placeholder just added.
                val history = mutableMessages.dropLast(1).map {
                    ChatMessage(it.role.name.lowercase(), it.text)
                }
                stream(TextRequest(model, messages = history)).collect { event ->
                    apply(assistantIndex, event)
                }
            } catch (_: CancellationException) {
                // Cancelled through stop(); not reported as an error.
            } catch (failure: Throwable) {
                error = failure.message ?: "Talmevo stream failed"
            } finally {
                isStreaming = false
            }
        }
    }

    fun stop() {
        // The job's finally block also clears isStreaming; clearing it here updates observers
        // without waiting for cancellation to finish.
        streamJob?.cancel()
        streamJob = null
        isStreaming = false
    }

    fun reset() {
        stop()
        mutableMessages.clear()
        error = null
    }

    /**
     * An Error event only sets error; collection continues and the message is kept.
     */
    private fun apply(index: Int, event: StreamEvent) {
        // The index is missing once reset has cleared the list, and the event is then ignored.
        val current = mutableMessages.getOrNull(index) ?: return
        // Each event stores a new copy at the index, so the state list notifies observers.
        mutableMessages[index] = when (event) {
            is StreamEvent.Start -> current.copy(governance = event.talmevo)
            is StreamEvent.TextDelta -> current.copy(text = current.text + event.text)
            is StreamEvent.ReasoningDelta -> current.copy(reasoning = current.reasoning + event.text)
            is StreamEvent.ToolCallComplete -> current.copy(toolCalls = current.toolCalls + event.toolCall)
            is StreamEvent.Finish -> current.copy(governance = event.talmevo)
            is StreamEvent.Error -> current.also { error = event.message }
            is StreamEvent.ProviderEvent,
            is StreamEvent.ToolCallStart,
            is StreamEvent.ToolCallDelta,
            is StreamEvent.Usage -> current
        }
    }
}

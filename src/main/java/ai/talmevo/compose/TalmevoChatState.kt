/*
 * Keeps a Compose-observable chat transcript and streams one model reply at a time into it. send,
 * edit and regenerate reshape the message list, append an empty assistant turn and call
 * startStream. startStream launches a coroutine in the supplied scope that sends the earlier
 * messages to the transport and folds each event into that turn through apply. isStreaming, error,
 * lastEventId, canResume and pendingAssistantIndex are shared by these calls and stop. edit and
 * regenerate call stop before rewriting the list, and resume reuses the saved index and cursor
 * after a failure.
 */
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
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Stable
class TalmevoChatState(
  private val model: String,
  private val scope: CoroutineScope,
  private val transport: TalmevoChatTransport,
) {
  /**
   * Streams through the client's streamText.
   */
  constructor(
    client: TalmevoClient,
    model: String,
    scope: CoroutineScope,
  ) : this(
    model = model,
    scope = scope,
    transport = TalmevoChatTransport { request, resumeFrom ->
      require(resumeFrom == null) {
        "OkHttp chat streams do not expose resumable event IDs; provide TalmevoChatTransport"
      }
      // Each event is wrapped without an id, so lastEventId stays null and canResume stays false
      // with this transport.
      client.streamText(request).map { ResumableStreamEvent(event = it) }
    },
  )

  /**
   * The resume cursor is discarded, so a resumed call re-sends the plain request through stream.
   */
  constructor(
    model: String,
    scope: CoroutineScope,
    stream: (TextRequest) -> Flow<StreamEvent>,
  ) : this(
    model = model,
    scope = scope,
    transport = TalmevoChatTransport { request, _ ->
      stream(request).map { ResumableStreamEvent(event = it) }
    },
  )

  private val mutableMessages: SnapshotStateList<TalmevoUiMessage> = mutableStateListOf<TalmevoUiMessage>()
  /**
   * Exposes the same snapshot list read-only, so reads in composition observe later edits.
   */
  val messages: List<TalmevoUiMessage>
    get() = mutableMessages

  var isStreaming by mutableStateOf(false)
    private set
  var error by mutableStateOf<String?>(null)
    private set
  var lastEventId by mutableStateOf<String?>(null)
    private set

  /** True when a failed stream can be resumed via [resume]. */
  var canResume by mutableStateOf(false)
    private set

  private var streamJob: Job? = null

  // Index of the assistant message that the current or resumable stream writes into.
  internal var pendingAssistantIndex: Int? = null

  fun send(prompt: String) {
    val trimmed = prompt.trim()
    // A blank prompt, or one sent while a stream is active, is dropped rather than queued.
    if (trimmed.isEmpty() || isStreaming) return
    mutableMessages += TalmevoUiMessage(role = MessageRole.User, text = trimmed)
    mutableMessages += TalmevoUiMessage(role = MessageRole.Assistant, text = "")
    lastEventId = null
    canResume = false
    // The target is the empty turn just appended: with two earlier messages, the user turn lands
    // at 2 and the assistant turn at 3.
    startStream(assistantIndex = mutableMessages.lastIndex, resumeFrom = null)
  }

  fun edit(messageId: String, text: String) {
    val trimmed = text.trim()
    // Only a user message whose id matches can be edited; an unknown id or an assistant id makes
    // this a no-op.
    val userIndex = mutableMessages.indexOfFirst { it.id == messageId && it.role == MessageRole.User }
    if (trimmed.isEmpty() || userIndex < 0) return
    stop()
    mutableMessages[userIndex] = mutableMessages[userIndex].copy(text = trimmed)
    // Everything after the edited user turn is dropped before re-running.
    while (mutableMessages.lastIndex > userIndex) mutableMessages.removeAt(mutableMessages.lastIndex)
    mutableMessages += TalmevoUiMessage(role = MessageRole.Assistant, text = "")
    lastEventId = null
    startStream(assistantIndex = mutableMessages.lastIndex, resumeFrom = null)
  }

  fun regenerate(messageId: String? = null) {
    val assistantIndex = if (messageId == null) {
      mutableMessages.indexOfLast { it.role == MessageRole.Assistant }
    } else {
      mutableMessages.indexOfFirst { it.id == messageId && it.role == MessageRole.Assistant }
    }
    if (assistantIndex < 0) return
    // A reply is regenerated only when some user message precedes it, since the history would
    // otherwise have no prompt.
    val hasPriorUser = mutableMessages.take(assistantIndex).any { it.role == MessageRole.User }
    if (!hasPriorUser) return
    stop()
    // Drop the target assistant turn and anything after it, then stream a
    // fresh response from the same transcript.
    while (mutableMessages.size > assistantIndex) mutableMessages.removeAt(mutableMessages.lastIndex)
    mutableMessages += TalmevoUiMessage(role = MessageRole.Assistant, text = "")
    lastEventId = null
    startStream(assistantIndex = mutableMessages.lastIndex, resumeFrom = null)
  }

  /**
   * Continue an interrupted stream, passing the last delivered event id to
   * the transport as the resume cursor.
   */
  fun resume() {
    val index = pendingAssistantIndex ?: return
    val cursor = lastEventId ?: return
    // Resuming needs a saved index, a cursor and a failed stream. It continues writing into the
    // existing partial turn instead of adding a new one.
    if (!canResume || isStreaming) return
    startStream(assistantIndex = index, resumeFrom = cursor)
  }

  private fun startStream(assistantIndex: Int, resumeFrom: String?) {
    pendingAssistantIndex = assistantIndex
    isStreaming = true
    error = null
    streamJob = scope.launch {
      try {
        // dropLast(1) leaves out the assistant turn at the end of the list, and MessageRole.User
        // becomes the role string "user".
        val history = mutableMessages.dropLast(1).map { ChatMessage(it.role.name.lowercase(), it.text) }
        transport.stream(TextRequest(model = model, messages = history), resumeFrom).collect { event ->
          event.id?.let { lastEventId = it }
          // lastEventId is updated before the event is applied, so a failure right after still
          // leaves a cursor pointing at this event.
          apply(assistantIndex, event.event)
        }
        // After a normal completion nothing is left to resume, so the cursor target is cleared.
        canResume = false
        pendingAssistantIndex = null
      } catch (cancelled: CancellationException) {
        // stop() owns the UI state for intentional cancellation.
      } catch (failure: Throwable) {
        error = failure.message ?: "Talmevo stream failed"
        // A failure is resumable only if at least one event carried an id.
        canResume = lastEventId != null
      } finally {
        // A job that stop() cancelled leaves the flag to stop() and to the stream started after it.
        if (isActive || streamJob === coroutineContext[Job]) isStreaming = false
      }
    }
  }

  fun stop() {
    // The cancelled job's finally block leaves isStreaming alone; clearing it here updates observers
    // without waiting for cancellation to finish.
    streamJob?.cancel()
    streamJob = null
    isStreaming = false
    canResume = false
    // Clearing the index makes a later resume() return early until a new stream fails.
    pendingAssistantIndex = null
  }

  fun reset() {
    // stop() also clears canResume and pendingAssistantIndex, so after this the state matches a
    // freshly built instance.
    stop()
    mutableMessages.clear()
    error = null
    lastEventId = null
  }

  private fun apply(index: Int, event: StreamEvent) {
    // If the list was cleared or shortened while events were still arriving, the event is ignored.
    val current = mutableMessages.getOrNull(index) ?: return
    mutableMessages[index] =
      when (event) {
        is StreamEvent.Start -> current.copy(governance = event.talmevo)
        is StreamEvent.TextDelta -> current.copy(text = current.text + event.text)
        is StreamEvent.ReasoningDelta -> current.copy(reasoning = current.reasoning + event.text)
        is StreamEvent.ToolCallComplete -> current.copy(toolCalls = current.toolCalls + event.toolCall)
        is StreamEvent.Finish -> current.copy(governance = event.talmevo)
        is StreamEvent.Error -> {
          // An Error event records its message but does not end collection, so isStreaming stays
          // true until the flow completes.
          error = event.message
          current
        }
        is StreamEvent.Usage,
        is StreamEvent.ToolCallStart,
        is StreamEvent.ToolCallDelta,
        is StreamEvent.ProviderEvent,
        -> current
      }
  }
}

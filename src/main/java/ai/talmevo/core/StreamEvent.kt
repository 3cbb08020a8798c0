/*
 * Gives each decoded server-sent event one case of a sealed interface, so a when over StreamEvent
 * is exhaustive and a new case must be handled wherever one is matched. TalmevoClient.parse
 * chooses the case from the event's type field, and unknown types become ProviderEvent instead of
 * failing.
 */
package ai.talmevo.core

/**
 * One server-sent event of a text stream, by its "type".
 */
sealed interface StreamEvent {
    data class Start(val talmevo: GovernanceMetadata?) : StreamEvent
    data class TextDelta(val text: String) : StreamEvent
    data class ReasoningDelta(val text: String) : StreamEvent
    data class ToolCallStart(val id: String, val name: String) : StreamEvent
    data class ToolCallDelta(val id: String, val arguments: String) : StreamEvent
    data class ToolCallComplete(val toolCall: ToolCall) : StreamEvent
    data class Usage(val inputTokens: Int, val outputTokens: Int) : StreamEvent
    data class Finish(val talmevo: GovernanceMetadata?) : StreamEvent
    data class Error(val message: String) : StreamEvent

    /** Any other type, with the event's JSON text as sent. */
    data class ProviderEvent(val type: String, val data: String) : StreamEvent
}

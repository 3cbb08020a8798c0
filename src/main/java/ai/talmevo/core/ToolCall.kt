package ai.talmevo.core

/**
 * A finished tool call; arguments is JSON text.
 */
data class ToolCall(val id: String, val name: String, val arguments: String)

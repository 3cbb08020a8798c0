/*
 * Immutable display message pairing a role and text with optional reasoning, tool calls and
 * governance data.
 */
package ai.talmevo.compose

import ai.talmevo.core.GovernanceMetadata
import ai.talmevo.core.ToolCall
import java.util.UUID

/**
 * A new random UUID becomes the id unless one is passed; copy() keeps the existing id.
 */
data class TalmevoUiMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: MessageRole,
    val text: String,
    val reasoning: String = "",
    val toolCalls: List<ToolCall> = emptyList(),
    val governance: GovernanceMetadata? = null,
)

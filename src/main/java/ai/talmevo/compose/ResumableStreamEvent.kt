/*
 * Wraps a StreamEvent with an optional id, which defaults to null.
 */
package ai.talmevo.compose

import ai.talmevo.core.StreamEvent

data class ResumableStreamEvent(
    val id: String? = null,
    val event: StreamEvent,
)

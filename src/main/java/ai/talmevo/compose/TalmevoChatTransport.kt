/*
 * As a fun interface, it can be supplied as a lambda returning a flow of ResumableStreamEvent
 * values.
 */
package ai.talmevo.compose

import ai.talmevo.core.TextRequest
import kotlinx.coroutines.flow.Flow

fun interface TalmevoChatTransport {
    fun stream(request: TextRequest, resumeFrom: String?): Flow<ResumableStreamEvent>
}

package ai.talmevo.core

/**
 * One turn of the history sent upstream; role is lowercase, such as "user".
 */
data class ChatMessage(val role: String, val content: String)

package ai.talmevo.core

/**
 * What streamText posts: the model and the history to answer.
 */
data class TextRequest(val model: String, val messages: List<ChatMessage>)

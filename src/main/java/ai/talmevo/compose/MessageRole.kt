/*
 * Lists the three roles a chat message can be attributed to.
 */
package ai.talmevo.compose

enum class MessageRole { User, Assistant, System }

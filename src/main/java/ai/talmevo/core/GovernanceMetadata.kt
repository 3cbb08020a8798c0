package ai.talmevo.core

/**
 * The "talmevo" object of a start or finish event, each member's value as text.
 */
data class GovernanceMetadata(val fields: Map<String, String>)

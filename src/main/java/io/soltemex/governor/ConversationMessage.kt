package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * ConversationMessage - Conversation message entry
 *
 * A single conversational message exchanged between the user and the LLM.
 */
@Serializable
data class ConversationMessage(
    /** Message role */
    val role: MessageRole,

    /** Message content */
    val content: String,

    /** Timestamp */
    val timestamp: Long = System.currentTimeMillis()
)

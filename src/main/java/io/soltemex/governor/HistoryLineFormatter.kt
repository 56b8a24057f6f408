/*
 * Renders a message as "Role: content"; any role other than USER is labelled Assistant, and
 * content is cut to 800 characters.
 */
package io.soltemex.governor

private val formatHistoryMessage: (ConversationMessage) -> String = { message ->
    val role = if (message.role == MessageRole.USER) "User" else "Assistant"
    val content = message.content.take(800)
    "$role: $content"
}

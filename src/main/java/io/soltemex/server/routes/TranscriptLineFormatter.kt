/*
 * Renders a message as one transcript line: USER becomes "User", every other role "Assistant", and
 * content is cut to 200 characters.
 */
package io.soltemex.server.routes

import io.soltemex.governor.ConversationMessage
import io.soltemex.governor.MessageRole

internal object TranscriptLineFormatter {
    fun format(message: ConversationMessage) = buildString {
        append(if (message.role == MessageRole.USER) "User" else "Assistant")
        append(": ")
        append(message.content.take(200))
    }
}

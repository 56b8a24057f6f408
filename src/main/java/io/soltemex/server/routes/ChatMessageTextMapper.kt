/*
 * Renders a chat message as one "role: text" line.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.hlw.ChatMessage

internal object ChatMessageTextMapper {

    fun formatLine(message: ChatMessage): CharSequence = "${message.role}: ${message.text}"
}

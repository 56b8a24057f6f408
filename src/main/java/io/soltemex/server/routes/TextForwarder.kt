package io.soltemex.server.routes

import io.soltemex.governor.ConversationalGovernor
import io.soltemex.server.session.SessionEventStream

/**
 * Translates the text and forwards it to the stream as a notice.
 */
internal class TextForwarder(
    private val stream: SessionEventStream,
    private val governor: ConversationalGovernor,
) {
    fun forward(text: String) {
        // Unlike ReplyTranslator, this calls translateReply without checking translationTargets.
        stream.emitNotice(governor.translateReply(text))
    }
}

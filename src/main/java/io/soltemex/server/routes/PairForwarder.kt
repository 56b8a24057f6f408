package io.soltemex.server.routes

import io.soltemex.server.session.SessionEventStream

/**
 * Forwards a (type, message) pair to the stream.
 */
internal class PairForwarder(
    private val stream: SessionEventStream,
) {
    fun forward(type: String, message: String) {
        // Type and message pass through untranslated, unlike TextForwarder's notices.
        stream.emitKeyValue(type, message)
    }
}

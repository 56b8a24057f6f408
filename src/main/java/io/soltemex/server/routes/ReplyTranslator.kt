package io.soltemex.server.routes

import io.soltemex.governor.ConversationalGovernor
import io.soltemex.governor.StepEvent
import io.soltemex.server.session.SessionEventStream

/**
 * Translates the texts of a StepEvent and emits it to [stream].
 * The event passes through unchanged when the governor has no translation targets.
 */
internal class ReplyTranslator(
    private val governor: ConversationalGovernor,
    private val stream: SessionEventStream,
) {
    fun transform(event: StepEvent) {
        // With no targets, the original event instance is emitted untouched.
        val emitted = if (governor.translationTargets.isEmpty()) event else {
            val titleKo = governor.translateReply(event.title)
            // Null summary, detail and detail fields stay null, so only texts that are present get
            // translated.
            val summaryKo = event.summary?.let { governor.translateReply(it) }
            val detailKo = event.detail?.let {
                it.copy(
                    input = it.input?.let { i -> governor.translateReply(i) },
                    output = it.output?.let { o -> governor.translateReply(o) },
                    thought = it.thought?.let { t -> governor.translateReply(t) },
                )
            }
            // Fields other than title, summary and detail carry over unchanged.
            event.copy(title = titleKo, summary = summaryKo, detail = detailKo)
        }
        stream.emitResult(emitted)
    }
}

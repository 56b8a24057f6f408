/*
 * Waits two seconds, then emits an LLM_THINKING event, prefixed with the label, whose text the
 * governor builds from the step and the elapsed time.
 */
package io.soltemex.governor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ProgressJob(private val startMillis: Long, private val governor: ConversationalGovernor, private val step: Int, private val prompt: String, private val model: String, private val session: ConversationSession, private val label: String) {
    // Reports a progress event once the response has taken longer than two seconds.
    suspend fun runProgress(scope: CoroutineScope) {
        // If the coroutine is cancelled during this delay, for example because the response
        // finished first, no event is emitted.
        delay(2000L)

        // Counted from the start time given at construction, e.g. a start of 10000 and a current
        // time of 12050 give 2050 ms.
        val elapsed = System.currentTimeMillis() - startMillis
        val progress = ConversationalGovernor.buildProgressText(
            governor,
            "RESPOND",
            step,
            elapsed,
            prompt,
            model,
            session
        )


        governor.emitEvent(session, BuildEventType.LLM_THINKING, "$label: $progress")
    }
}

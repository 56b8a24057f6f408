/*
 * Sends LLM_THINKING progress events in sequence, each after its own delay, labelled with whole
 * seconds elapsed since startMs.
 */
package io.soltemex.governor

import kotlinx.coroutines.delay

/** 펄스 메시지 표시 헬퍼 */
private suspend fun runToolUsePulse(pulseDelays: List<Pair<Long, String>>, startMs: Long, session: ConversationSession?) {
    for ((pulseDelay, pulseMsg) in pulseDelays) {
        // Delays add up, because each counts from the previous pulse.
        delay(pulseDelay)
        val elapsed = (System.currentTimeMillis() - startMs) / 1000
        session?.state?.listener?.onEvent(ProgressEvent(
            BuildEventType.LLM_THINKING,
            "$pulseMsg (${elapsed}초)"
        ))
    }
}

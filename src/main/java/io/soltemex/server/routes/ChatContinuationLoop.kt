/*
 * Sends "/continue" to the governor repeatedly while its reply asks to continue execution, up to
 * the iteration cap, and reports progress after each continuing reply. Afterwards it saves only
 * the history entries added during the run and returns the message of the final reply.
 */
package io.soltemex.server.routes

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.governor.ExecutionStatus
import io.soltemex.server.background.ProgressListener
import io.soltemex.server.dto.session.ChatRequest
import io.soltemex.server.registry.ServiceRegistry

/**
 * Repeats `/continue` turns while the governor asks to continue execution,
 * reporting progress, and returns the final assistant message.
 */
internal class ChatContinuationLoop(
    private val request: ChatRequest,
    private val sessionId: String,
    private val governor: ConversationalGovernor,
    private val model: String,
    private val endpoint: String,
    private val provider: LlmProvider,
    private val maxIterations: Int,
) {
    suspend fun runChatLoop(tracker: ProgressListener): String {
        val isKo = request.locale?.startsWith("ko") == true
        tracker.update(5, if (isKo) "작업 시작..." else "Starting task...")

        // Snapshot conversation length BEFORE this task so we only persist new turns
        val session = ServiceRegistry.sessionManager.findSession(sessionId)
        // With no session this is 0, and the save step below is skipped.
        val historyBeforeTask = session?.history?.size ?: 0

        // This first call is not counted by the cap, so up to maxIterations + 1 calls can run.
        var json = governor.chat(sessionId, "/continue", emptyList(), model, endpoint, provider)
        var iteration = 0
        while (json.nextAction == ExecutionStatus.CONTINUE_EXECUTION
            && iteration < maxIterations
        ) {
            // E.g. maxIterations 10 and iteration 5 give 10 + 40 = 50; values stay below 90, and a
            // zero cap never enters the loop, so this never divides by zero.
            val progress = 10 + (iteration * 80 / maxIterations)
            tracker.update(progress, json.message.take(100))
            json = governor.chat(sessionId, "/continue", emptyList(), model, endpoint, provider)
            iteration++
        }

        // Persist the turns this task added
        val s = session
        if (s != null && s.history.size > historyBeforeTask) {
            val newMessages = s.history.subList(historyBeforeTask, s.history.size)
            // toList copies the subList view before it is saved.
            ServiceRegistry.sessionManager.saveHistory(sessionId, newMessages.toList())
        }

        // If the cap ends the loop, this is still the message of a reply that asked to continue.
        return json.message
    }
}

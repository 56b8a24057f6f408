/*
 * Forwards one KakaoWork action, with the session's id, to the governor's KakaoWork sender and
 * returns its string.
 */
package io.soltemex.governor

class KakaoWorkRelay(private val governor: ConversationalGovernor, private val action: ConversationalGovernor.AgentAction, private val session: ConversationSession) {
    /**
     * Throws ClassCastException unless the action is a KakaoWork action.
     */
    suspend fun runSuspended(): String = ConversationalGovernor.sendKakaoWork(governor, (action as ConversationalGovernor.AgentAction.KakaoWork).target, action.message, session.sessionId)
}

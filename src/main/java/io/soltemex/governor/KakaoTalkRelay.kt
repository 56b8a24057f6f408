/*
 * Sends a KakaoTalk action's message through the governor with the session id; any other action
 * type makes the cast throw.
 */
package io.soltemex.governor

class KakaoTalkRelay(private val governor: ConversationalGovernor, private val action: ConversationalGovernor.AgentAction, private val session: ConversationSession) {
    suspend fun runSuspended(): String = ConversationalGovernor.sendKakaoTalk(governor, (action as ConversationalGovernor.AgentAction.KakaoTalk).message, session.sessionId)
}

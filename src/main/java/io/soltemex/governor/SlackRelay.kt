/*
 * Forwards one Slack action, with the session's id, to the governor's Slack sender and returns its
 * string.
 */
package io.soltemex.governor

class SlackRelay(private val governor: ConversationalGovernor, private val action: ConversationalGovernor.AgentAction, private val session: ConversationSession) {
    /**
     * Throws ClassCastException unless the action is a Slack action.
     */
    suspend fun runSuspended(): String = ConversationalGovernor.sendSlack(governor, (action as ConversationalGovernor.AgentAction.Slack).target, action.message, session.sessionId)
}

/*
 * Forwards one Discord action, with the session's id, to the governor's Discord sender and returns
 * its string.
 */
package io.soltemex.governor

class DiscordRelay(private val governor: ConversationalGovernor, private val action: ConversationalGovernor.AgentAction, private val session: ConversationSession) {
    /**
     * Throws ClassCastException unless the action is a Discord action.
     */
    suspend fun runSuspended(): String = ConversationalGovernor.sendDiscord(governor, (action as ConversationalGovernor.AgentAction.Discord).target, action.message, session.sessionId)
}

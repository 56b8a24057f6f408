/*
 * Forwards one Line action, with the session's id, to the governor's Line sender and returns its
 * string.
 */
package io.soltemex.governor

class LineRelay(private val governor: ConversationalGovernor, private val action: ConversationalGovernor.AgentAction, private val session: ConversationSession) {
    /**
     * Throws ClassCastException unless the action is a Line action.
     */
    suspend fun runSuspended(): String = ConversationalGovernor.sendLine(governor, (action as ConversationalGovernor.AgentAction.Line).target, action.message, session.sessionId)
}

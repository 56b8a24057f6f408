/*
 * Wraps a Slack action as a two-string function that posts the given text to the action's own
 * target through the governor.
 */
package io.soltemex.governor

class SlackRelayFunction(private val governor: ConversationalGovernor, private val action: ConversationalGovernor.AgentAction) : (String, String) -> String {
    override fun invoke(text: String, channel: String): String = relaySlack(text, channel)
    fun relaySlack(text: String, channel: String): String = ConversationalGovernor.postSlack(governor, text, (action as ConversationalGovernor.AgentAction.Slack).target)
}

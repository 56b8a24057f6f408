/*
 * Wraps a KakaoWork action as a two-string function that posts the given text to the action's own
 * target through the governor.
 */
package io.soltemex.governor

class KakaoWorkRelayFunction(private val governor: ConversationalGovernor, private val action: ConversationalGovernor.AgentAction) : (String, String) -> String {
    override fun invoke(text: String, chatName: String): String = relayKakaoWork(text, chatName)
    fun relayKakaoWork(text: String, chatName: String): String = ConversationalGovernor.postKakaoWork(governor, text, (action as ConversationalGovernor.AgentAction.KakaoWork).target)
}

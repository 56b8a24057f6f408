/*
 * Returns the "hlw-sec-input-rules" prompt from PromptLoader, reachable through getPrompt() or by
 * invoking the object.
 */
package io.soltemex.governor

/**
 * hlw-sec-input-rules - INPUT 노드 규칙
 */
internal object HlwSecInputRulesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-sec-input-rules")
    }
}

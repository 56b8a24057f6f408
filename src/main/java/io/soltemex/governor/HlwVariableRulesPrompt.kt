/*
 * Returns PromptLoader's "hlw-variable-rules" text; invoke() and getPrompt() give identical
 * results.
 */
package io.soltemex.governor

/**
 * hlw-variable-rules - 변수 규칙
 */
internal object HlwVariableRulesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-variable-rules")
    }
}

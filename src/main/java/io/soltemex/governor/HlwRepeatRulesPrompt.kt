/*
 * Fetches "hlw-repeat-rules" from PromptLoader; invoking the object is the same as calling
 * getPrompt().
 */
package io.soltemex.governor

/**
 * hlw-repeat-rules - REPEAT 규칙
 */
internal object HlwRepeatRulesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-repeat-rules")
    }
}

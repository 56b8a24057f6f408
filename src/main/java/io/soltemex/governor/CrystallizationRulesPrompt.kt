/*
 * Returns PromptLoader's "crystallization-rules" text, and invoking the object yields the same
 * string via getPrompt().
 */
package io.soltemex.governor

/**
 * 글씨화(Crystallization) 규칙
 */
internal object CrystallizationRulesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("crystallization-rules")
    }
}

/*
 * Yields the "hlw-cross-system-rules" prompt from PromptLoader; calling the object as a function
 * delegates to getPrompt().
 */
package io.soltemex.governor

/**
 * hlw-cross-system-rules - HLW 크로스 시스템 규칙
 */
internal object HlwCrossSystemRulesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-cross-system-rules")
    }
}

/*
 * Looks up "hlw-from-workorder-rules" in PromptLoader on each call; invoke() and getPrompt()
 * return the same text.
 */
package io.soltemex.governor

/**
 * hlw-from-workorder-rules - 작업지시서 → HLW 변환 규칙
 */
internal object HlwFromWorkorderRulesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-from-workorder-rules")
    }
}

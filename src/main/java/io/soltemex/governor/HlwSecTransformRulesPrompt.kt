/*
 * Fetches the "hlw-sec-transform-rules" prompt by key from PromptLoader; invoke() delegates to
 * getPrompt().
 */
package io.soltemex.governor

/**
 * hlw-sec-transform-rules - TRANSFORM 노드 규칙
 */
internal object HlwSecTransformRulesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-sec-transform-rules")
    }
}

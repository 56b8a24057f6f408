/*
 * Supplies PromptLoader's "hlw-sec-observe-rules" text; as a () -> String, invoke() forwards to
 * getPrompt().
 */
package io.soltemex.governor

/**
 * hlw-sec-observe-rules - OBSERVE 노드 규칙
 */
internal object HlwSecObserveRulesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-sec-observe-rules")
    }
}

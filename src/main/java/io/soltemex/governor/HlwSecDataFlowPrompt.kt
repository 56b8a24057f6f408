/*
 * Returns PromptLoader's "hlw-sec-data-flow" text, usable wherever a () -> String is expected.
 */
package io.soltemex.governor

/**
 * hlw-sec-data-flow - 데이터 흐름 규칙
 */
internal object HlwSecDataFlowPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-sec-data-flow")
    }
}

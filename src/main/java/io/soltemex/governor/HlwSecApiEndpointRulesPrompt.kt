/*
 * Looks up "hlw-sec-api-endpoint-rules" in PromptLoader on each call, exposing it through both
 * getPrompt() and invoke().
 */
package io.soltemex.governor

/**
 * hlw-sec-api-endpoint-rules - HLW API 엔드포인트 규칙
 */
internal object HlwSecApiEndpointRulesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-sec-api-endpoint-rules")
    }
}

/*
 * Fetches the "hlw-sec-auth-rules" prompt from PromptLoader; invoke() delegates to getPrompt().
 */
package io.soltemex.governor

/**
 * hlw-sec-auth-rules - Auth 처리 규칙
 */
internal object HlwSecAuthRulesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-sec-auth-rules")
    }
}

/*
 * Fetches "hlw-sec-http-response" from PromptLoader on each call; invoke() and getPrompt() return
 * the same string.
 */
package io.soltemex.governor

/**
 * hlw-sec-http-response - HTTP 응답 처리 규칙
 */
internal object HlwSecHttpResponsePrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-sec-http-response")
    }
}

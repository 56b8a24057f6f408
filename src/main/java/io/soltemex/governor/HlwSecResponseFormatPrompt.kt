/*
 * Returns the "hlw-sec-response-format" prompt from PromptLoader; invoking the object yields the
 * same as getPrompt().
 */
package io.soltemex.governor

/**
 * hlw-sec-response-format - HLW 응답 형식 규칙
 */
internal object HlwSecResponseFormatPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-sec-response-format")
    }
}

/*
 * Supplies the "hlw-sec-act-description" prompt by key from PromptLoader; invoke() only forwards
 * to getPrompt(), so both agree.
 */
package io.soltemex.governor

/**
 * hlw-sec-act-description - ACT description 작성 규칙
 */
internal object HlwSecActDescriptionPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-sec-act-description")
    }
}

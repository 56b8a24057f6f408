/*
 * Returns the "hlw-sec-act-step-field" prompt from PromptLoader; invoke() and getPrompt() give
 * identical text.
 */
package io.soltemex.governor

/**
 * hlw-sec-act-step-field - ACT step 필드 규칙
 */
internal object HlwSecActStepFieldPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-sec-act-step-field")
    }
}

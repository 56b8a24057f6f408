package io.soltemex.governor

/**
 * hlw-sec-decide-vs-transform - DECIDE vs TRANSFORM 분류 기준
 */
internal object HlwSecDecideVsTransformPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-sec-decide-vs-transform")
    }
}

package io.soltemex.governor

/**
 * hlw-from-workorder-desc-rules - 작업지시서 설명 → HLW 변환 규칙
 */
internal object HlwFromWorkorderDescRulesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-from-workorder-desc-rules")
    }
}

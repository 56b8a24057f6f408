package io.soltemex.governor

/**
 * build-error-fix-rules - 빌드 에러 수정 전용 규칙
 */
internal object BuildErrorFixRulesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("build-error-fix-rules")
    }
}

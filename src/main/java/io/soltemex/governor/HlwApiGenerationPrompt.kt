package io.soltemex.governor

/**
 * HLW API Generation 프롬프트
 */
internal object HlwApiGenerationPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    /**
     * HLW API Generation 프롬프트 반환
     * 모든 옵션을 켠 프롬프트 빌더로 동적 생성
     */
    fun getPrompt(): String {
        return GovernorPrompt.promptBuilder.build(
            GovernorPrompt.PromptOptions(
                includeCommonBase = true,
                includeCommonRules = true,
                includeHttpRules = true,
                includeWebRules = true,
                includeSecurityRules = true,
                includeStepRules = true,
                includeMetaCopyRules = true
            )
        )
    }
}

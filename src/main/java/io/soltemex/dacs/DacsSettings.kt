package io.soltemex.dacs

import io.soltemex.execution.impl.LlmProvider

/**
 * DACS 허용 규칙
 *
 * "어떤 대상에 DACS를 걸 것인가"를 관리한다.
 *
 * runtime object + var. active provider가 이 목록에 있으면 DACS 활성.
 */
object DacsSettings {
    /** DACS 전체 활성 여부 */
    @Volatile
    var enabled: Boolean = true

    /** 쿼럼 */
    @Volatile
    var quorum: Int = 1

    /** Primary Provider ID */
    @Volatile
    var primaryProvider: String = "primary"

    /** 최대 반복 횟수 */
    @Volatile
    var maxRounds: Int = 2

    /** DACS 대상 Provider 클래스 이름 */
    @Volatile
    var providerNames: Set<String> = mutableSetOf(
        "AnthropicProvider",
        "OpenAIProvider",
        "ChatGptOAuthProvider",
        "GeminiProvider",
        "OllamaProvider",
        "ClaudeCodeBridgeProvider",
    )

    /** 현재 Provider가 DACS 허용 대상인지 */
    fun isActiveProvider(provider: LlmProvider?): Boolean {
        if (!enabled) return false
        if (provider == null) return false
        // Matching is by simple class name, so a subclass, a renamed class or an anonymous class
        // (no simple name) is treated as not allowed.
        return provider::class.simpleName in providerNames
    }

    /** 비활성 사유 */
    fun getInactiveReason(provider: LlmProvider?): String? {
        // Checks run in the same order as isActiveProvider, so null here means that call returns
        // true.
        if (!enabled) return "DACS 자문 전체 비활성"
        if (provider == null) return "활성 LLM 없음"
        if (provider::class.simpleName !in providerNames)
            return "현재 모델 (${provider::class.simpleName}) 비활성"
        return null
    }
}

package io.soltemex.server.routes

import io.soltemex.execution.impl.LlmProvider

/**
 * pline LLM 호출에 쓸 Provider 와 모델의 묶음 (PlineRoutes.getProviderSelection 결과).
 */
data class ProviderBinding(
    val llm: LlmProvider,
    val model: String
) {
    val provider: LlmProvider get() = llm
}

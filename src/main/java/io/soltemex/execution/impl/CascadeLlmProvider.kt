package io.soltemex.execution.impl

// ═══════════════════════════════════════════════════════════════════════════════
// CascadeLlmProvider — 모델 계단식 Fallback
//
// 1차(primary) 모델 호출 실패 시 2차(fallback) 모델로 전환.
//
// 계약:
//   1. defaultModel = primary.defaultModel (1차 우선)
//   2. defaultMaxTokens = primary.defaultMaxTokens
//   3. cascadeOnCodes = {RATE_LIMIT, SERVICE_UNAVAILABLE}
//   4. cascade 발동 시 로그 출력 + 즉시 폴백
// ═══════════════════════════════════════════════════════════════════════════════

class CascadeLlmProvider(
    val primary: LlmProvider,
    private val fallback: LlmProvider,
    private val cascadeOnCodes: Set<String> = setOf("RATE_LIMIT", "SERVICE_UNAVAILABLE")
) : LlmProvider {

    override val defaultModel: String get() = primary.defaultModel
    override val defaultMaxTokens: Int get() = primary.defaultMaxTokens
    /**
     * Streaming support is reported from the primary only.
     */
    override val supportsStreaming: Boolean get() = primary.supportsStreaming

    /**
     * 모델 계열이 다르면 요청의 model을 fallback 모델로 교체.
     */
    private fun adaptRequest(request: LlmRequest): LlmRequest {
        // fallback 모델이 primary와 같은 프로바이더 계열인지 확인
        val primaryFamily = primary.defaultModel.lowercase().substringBefore('-')
        // Family is the lowercase text before the first '-', so "gpt-4o" gives "gpt"; a name
        // without '-' is compared whole.
        val fallbackFamily = fallback.defaultModel.lowercase().substringBefore('-')

        // 같은 계열이면 원본 유지 (같은 프로바이더의 변형), 단 primary 모델을 지정한 요청은 교체
        if (primaryFamily == fallbackFamily && request.model != primary.defaultModel) return request

        // 다른 계열이면 model 파라미터를 fallback 모델로 교체
        return request.copy(model = fallback.defaultModel)
    }

    override suspend fun call(request: LlmRequest): LlmResponse {
        return try {
            primary.call(request)
        } catch (e: LlmProviderException) {
            // Codes outside cascadeOnCodes are rethrown unchanged, and a failure in the fallback
            // call propagates without another retry.
            if (e.code !in cascadeOnCodes) throw e
            println("[CASCADE] ${primary.defaultModel} → fallback ${fallback.defaultModel} (code=${e.code})")
            fallback.call(adaptRequest(request))
        }
    }

    override suspend fun callStreaming(request: LlmRequest, onToken: (String) -> Unit): LlmResponse {
        return try {
            primary.callStreaming(request, onToken)
        } catch (e: LlmProviderException) {
            if (e.code !in cascadeOnCodes) throw e
            println("[CASCADE-STREAM] ${primary.defaultModel} → fallback ${fallback.defaultModel} (code=${e.code})")
            fallback.callStreaming(adaptRequest(request), onToken)
        }
    }

    override suspend fun cancel(executionId: String): Boolean {
        val primaryResult = primary.cancel(executionId)
        // Both cancels run before their results are combined, so the fallback is always cancelled
        // even when the primary reports success.
        val fallbackResult = fallback.cancel(executionId)
        return primaryResult || fallbackResult
    }
}

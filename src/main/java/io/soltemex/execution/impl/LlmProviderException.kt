package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory

/**
 * LLM provider 호출 실패.
 *
 * [code] 는 provider 가 붙인 실패 코드 (RATE_LIMIT, SERVICE_UNAVAILABLE …). CascadeLlmProvider 가
 * 이 코드로 fallback 여부를 정한다.
 */
class LlmProviderException(
    val category: ErrorCategory,
    val code: String,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)

package io.soltemex.runner

import io.soltemex.execution.ErrorCategory

/**
 * 단계 재시도 정책.
 *
 * - [maxAttempts]: 첫 시도 포함 최대 시도 수
 * - [initialDelayMs] / [backoffMultiplier]: 재시도 전 대기 (시도마다 곱해진다)
 * - [retryOn]: 재시도할 실패 분류 (일시적 실패만)
 */
data class RetryPolicy(
    val maxAttempts: Int = 3,
    val initialDelayMs: Long = 1_000L,
    val backoffMultiplier: Double = 2.0,
    val retryOn: Set<ErrorCategory> = setOf(
        ErrorCategory.TIMEOUT, ErrorCategory.EXTERNAL_SERVICE_ERROR, ErrorCategory.IO_ERROR
    )
) {
    fun shouldRetry(category: ErrorCategory, attempt: Int): Boolean = attempt < maxAttempts && category in retryOn

    /** attempt 번째 시도가 실패한 뒤의 대기 (attempt 는 1부터) */
    fun delayBefore(attempt: Int): Long =
        (initialDelayMs * Math.pow(backoffMultiplier, (attempt - 1).toDouble())).toLong()

    companion object {
        fun default() = RetryPolicy()

        /** 재시도 없음 */
        fun none() = RetryPolicy(maxAttempts = 1)
    }
}

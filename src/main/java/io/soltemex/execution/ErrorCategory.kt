package io.soltemex.execution

/**
 * 실행 실패 분류. 빌드 에러 분류와 한 enum 을 쓴다 (governor/ErrorCategory.kt).
 */
typealias ErrorCategory = io.soltemex.governor.ErrorCategory

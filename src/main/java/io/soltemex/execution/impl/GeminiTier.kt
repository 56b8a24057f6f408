package io.soltemex.execution.impl

/**
 * Gemini API 계정 tier (응답 신호로 자동 분류).
 */
enum class GeminiTier {
    FREE,
    PAID,
    UNKNOWN
}

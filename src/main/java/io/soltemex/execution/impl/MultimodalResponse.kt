package io.soltemex.execution.impl

/**
 * MultimodalProvider 응답.
 *
 * - [text]: 분석 / 추출 / 전사 결과 텍스트
 */
data class MultimodalResponse(
    val text: String,
    val providerId: String
)

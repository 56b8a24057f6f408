package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Session Statistics DTO
 *
 * 세션의 누적 실행 통계.
 */
@Serializable
data class SessionStatisticsDto(
    val sessionId: String,
    val executionCount: Int = 0,
    val totalPromptTokens: Long = 0,
    val totalCompletionTokens: Long = 0,
    val totalCostUsd: Double = 0.0,
    val totalDurationMs: Long = 0
)

package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Execution Summary DTO — EXECUTE 응답의 스텝별 실행 요약.
 */
@Serializable
data class ExecutionSummaryDto(
    val specId: String,
    val steps: List<StepSummaryDto>,
    val totalDurationMs: Long,
    val autoRetriesUsed: Int = 0,
    val autoReplansUsed: Int = 0
)

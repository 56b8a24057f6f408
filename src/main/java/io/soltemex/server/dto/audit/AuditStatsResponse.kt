package io.soltemex.server.dto.audit

import io.soltemex.audit.AuditStats
import kotlinx.serialization.Serializable

/**
 * 감사 기록 전체 통계 응답
 */
@Serializable
data class AuditStatsResponse(
    val totalRecords: Long,
    val byExecutionPath: Map<String, Long>,
    val byStatus: Map<String, Long>,
    val totalDurationMs: Long,
    val totalCredits: Long
)

/** AuditLog.stats() 결과를 응답 DTO 로 변환 */
fun AuditStats.toResponse(): AuditStatsResponse = AuditStatsResponse(
    totalRecords = totalRecords,
    byExecutionPath = byExecutionPath,
    byStatus = byStatus,
    totalDurationMs = totalDurationMs,
    totalCredits = totalCredits
)

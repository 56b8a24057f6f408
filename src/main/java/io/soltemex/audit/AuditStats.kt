package io.soltemex.audit

/**
 * 감사 기록 전체 통계 (AuditLog.stats).
 */
data class AuditStats(
    val totalRecords: Long,
    val byExecutionPath: Map<String, Long>,
    val byStatus: Map<String, Long>,
    val totalDurationMs: Long,
    val totalCredits: Long
)

package io.soltemex.audit

import java.time.Instant

/**
 * 감사 기록 조회 조건 (AuditLog.query). Null fields do not filter; all given fields must match.
 *
 * @property timestamp 이 시각 이후(포함)의 기록만
 * @property limit 최대 건수 (newest first)
 */
data class AuditEntry(
    val sessionId: String? = null,
    val memberId: String? = null,
    val projectId: Long? = null,
    val userId: String? = null,
    val timestamp: Instant? = null,
    val limit: Int = 100
)

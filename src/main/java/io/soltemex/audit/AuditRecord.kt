package io.soltemex.audit

import java.time.Instant

/**
 * 감사 기록 한 건 (audit_log 테이블의 한 행).
 *
 * @property executionPath 실행을 시작한 경로
 * @property action 수행한 동작 (예: "REPLY", 워크플로 이름)
 * @property status 결과 상태 (예: "COMPLETED", "FAILED")
 * @property credits 쿼터에 셈하는 소비량 (노드 비용의 cent 합)
 * @property id 0 until stored
 */
data class AuditRecord(
    val executionPath: AuditAction,
    val sessionId: String? = null,
    val userId: String? = null,
    val userRole: String? = null,
    val memberId: String? = null,
    val projectId: Long? = null,
    val workflowId: String? = null,
    val channel: String? = null,
    val inputPreview: String? = null,
    val action: String? = null,
    val status: String? = null,
    val durationMs: Long = 0L,
    val inputTokens: Long? = null,
    val outputTokens: Long? = null,
    val costUsd: Double? = null,
    val credits: Long = 0L,
    val timestamp: Instant = Instant.now(),
    val id: Long = 0L
)

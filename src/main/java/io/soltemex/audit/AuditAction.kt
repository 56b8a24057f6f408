package io.soltemex.audit

/**
 * 감사 기록의 실행 경로 (무엇이 실행을 시작했는가).
 *
 * Stored by name as text; renaming a constant breaks reading existing rows.
 */
enum class AuditAction {
    /** HLW 워크플로를 API(/run, 채팅, 스케줄러)로 직접 실행 */
    DIRECT_HLW_API,
    /** 외부 웹훅이 워크플로를 실행 */
    WEBHOOK_TRIGGER
}

package io.soltemex.hlw.store

/**
 * 워크플로우 레코드
 *
 * 워크플로우의 영속 기록.
 */
data class WorkflowRecord(
    val workflowId: String,              // 워크플로우 ID
    val name: String,                    // 워크플로우 이름
    val description: String? = null,     // 설명
    val workflowJson: String,            // 워크플로우 JSON
    val sessionId: String? = null,       // 세션 ID
    val userId: String? = null,          // 소유자
    val projectId: Long? = null,         // 프로젝트 귀속
    val visibility: String = "PRIVATE",  // 공개 범위
    val origin: String = "manual",       // 생성 경로
    val intent: String? = null,          // 의도
    val domain: String? = null,          // 도메인
    val taskType: String? = null,        // 작업유형
    val note: String? = null,            // 메모
    val color: String? = null,           // 색상
    val genesisContext: String? = null,  // Genesis 문맥
    val cronExpression: String? = null,  // cron 표현식
    val scheduleEnabled: Boolean = false,// 스케줄 활성화 여부
    val lastScheduledRun: Long? = null,  // 마지막 스케줄 실행 시각
    val notifyOnCondition: Boolean = false, // 조건 충족 시 알림
    val notifyCondition: String? = null,    // 알림 조건 자연어
    val notifyUserId: String? = null,       // 알림 수신 사용자 userId
    val lastNotifiedAt: Long? = null,       // 마지막 알림 시각
    val executionPlan: String? = null,      // 실행 계획 JSON
    val workflowType: String = "HLW",      // 워크플로우 유형
    val pythonCode: String? = null,        // Python 실행 코드
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)

package io.soltemex.server.session

/**
 * 세션 메타데이터 (SessionManager 인덱스). 시각은 ISO-8601 문자열.
 *
 * @param color 세션 강조 색상 키 (SessionManager.setModel 도 이 값에 기록)
 */
data class SessionMetadata(
    val sessionId: String,
    val userId: String,
    val createdAt: String,
    val lastActiveAt: String,
    val title: String?,
    val role: String,
    val projectId: Long?,
    val lastViewedAt: String? = null,
    val color: String? = null
)

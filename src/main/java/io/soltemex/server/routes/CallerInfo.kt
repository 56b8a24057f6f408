package io.soltemex.server.routes

/**
 * pline 엔드포인트 호출자 — 사용자, 그리고 요청이 지정한 경우 세션.
 * groupId 는 호출자가 속한 프로젝트 (지정되지 않으면 null).
 */
data class CallerInfo(
    val userId: Long,
    val sessionId: String? = null,
    val groupId: Long? = null
)

package io.soltemex.server.routes

/**
 * 진행 중인 OAuth 인가 요청 — /authorize 에서 state 키로 저장, /callback 에서 한 번 꺼내 쓴다.
 *
 * 사용자 연결 흐름(Google/Kakao/Microsoft 핸들러)은 userId, projectId, scope, redirectUri 를,
 * Node 연결 흐름(/oauth/microsoft, /oauth/kakao)은 nodeId, callbackUrl, provider 를 채운다.
 */
data class PendingAuth(
    val userId: String = "",
    val projectId: Long? = null,
    val scope: String = "",
    val redirectUri: String = "",
    val nodeId: String = "",
    val callbackUrl: String = "",
    val provider: String = "",
    val createdAt: Long = System.currentTimeMillis()
)

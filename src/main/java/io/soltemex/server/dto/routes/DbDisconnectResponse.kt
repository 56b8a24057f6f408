package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * DB 탐색기 연결 해제 결과 — 인자는 위치 순서로 전달된다.
 */
@Serializable
data class DbDisconnectResponse(
    val connectionId: String,
    val success: Boolean
)

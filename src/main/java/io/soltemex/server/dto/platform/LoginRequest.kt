package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 로그인 요청 — email 은 사용자 이름으로 조회된다.
 */
@Serializable
data class LoginRequest(
    val email: String,
    val password: String
)

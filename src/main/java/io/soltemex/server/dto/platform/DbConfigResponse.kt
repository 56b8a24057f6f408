package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 메타 DB 설정 (비밀번호는 설정 여부만) — 인자는 위치 순서로 전달된다.
 */
@Serializable
data class DbConfigResponse(
    val type: String,
    val url: String? = null,
    val user: String? = null,
    val hasPassword: Boolean = false,
    val updatedAt: Long = 0
)

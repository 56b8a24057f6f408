package io.soltemex.server.dto.common

import kotlinx.serialization.Serializable

/**
 * API 오류 본문 — 기계가 읽는 코드, 사람이 읽는 메시지, 선택적 해결 힌트.
 */
@Serializable
data class ApiError(
    val code: String,
    val message: String,
    val hint: String? = null
)

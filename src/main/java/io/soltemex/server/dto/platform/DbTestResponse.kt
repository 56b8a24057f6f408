package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 메타 DB 연결 시험 결과 — 인자는 위치 순서로 전달된다.
 */
@Serializable
data class DbTestResponse(
    val success: Boolean,
    val message: String
)

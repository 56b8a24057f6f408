package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 워크플로우 삭제 응답 — 인자는 위치 순서로 전달된다.
 */
@Serializable
data class HlwDeleteResponse(
    val id: String,
    val deleted: Boolean
)

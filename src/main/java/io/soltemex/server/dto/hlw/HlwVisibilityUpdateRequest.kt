package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 공개 범위 변경 요청 (대소문자 무관)
 */
@Serializable
data class HlwVisibilityUpdateRequest(
    val visibility: String
)

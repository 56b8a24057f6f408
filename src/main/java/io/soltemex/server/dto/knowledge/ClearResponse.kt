package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 벡터 저장소 비우기 결과
 */
@Serializable
data class ClearResponse(
    val cleared: Boolean,
    val message: String
)

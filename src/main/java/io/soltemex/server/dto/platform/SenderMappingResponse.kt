package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Inlet 발신자 → 사용자 매핑 한 건
 */
@Serializable
data class SenderMappingResponse(
    val inletId: Long,
    val senderId: String,
    val targetUserId: Long,
    val createdAt: String = ""
)

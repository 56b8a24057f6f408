package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 발신자 매핑 생성 요청 — targetUserId 가 없으면 요청한 사용자로 매핑된다.
 */
@Serializable
data class SenderMappingCreateRequest(
    val senderId: String = "",
    val targetUserId: Long? = null
)

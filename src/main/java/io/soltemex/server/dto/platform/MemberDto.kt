package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 프로젝트 멤버 한 명
 */
@Serializable
data class MemberDto(
    val userId: Long,
    val email: String? = null,
    val displayName: String? = null,
    val role: String,
    val joinedAt: String? = null
)

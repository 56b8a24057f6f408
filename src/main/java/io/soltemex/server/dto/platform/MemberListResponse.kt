package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 프로젝트 멤버 목록
 */
@Serializable
data class MemberListResponse(
    val members: List<MemberDto>,
    val total: Int
)

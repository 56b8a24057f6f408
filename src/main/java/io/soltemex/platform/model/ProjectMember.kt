package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * 프로젝트 멤버십 (프로젝트 × 사용자 × 역할).
 */
@Serializable
data class ProjectMember(
    val projectId: Long,
    val userId: Long,
    val role: MemberRole,
    val joinedAt: String? = null
)

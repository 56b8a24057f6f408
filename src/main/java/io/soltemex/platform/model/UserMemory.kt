package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * 사용자 메모 (projectId 가 null 이면 전역).
 */
@Serializable
data class UserMemory(
    val userId: Long,
    val projectId: Long? = null,
    val content: String,
    val updatedAt: String? = null
)

package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 프로젝트 메모리 응답 (/projects/{projectId}/memories) — userId, projectId 는 담지 않는다.
 */
@Serializable
data class ProjectMemoryDto(
    val id: Long,
    val type: String,
    val title: String,
    val content: String,
    val keywords: String,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val isActive: Boolean
)

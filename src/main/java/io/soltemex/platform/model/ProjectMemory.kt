package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * 프로젝트 메모리 1건. keywords 는 쉼표 구분.
 */
@Serializable
data class ProjectMemory(
    val id: Long,
    val userId: Long,
    val projectId: Long,
    val type: MemoryType,
    val title: String,
    val content: String,
    val keywords: String = "",
    val isActive: Boolean = true,
    val createdAt: String? = null,
    val updatedAt: String? = null
)

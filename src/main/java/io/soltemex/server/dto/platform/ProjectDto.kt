package io.soltemex.server.dto.platform

import io.soltemex.platform.model.Project
import kotlinx.serialization.Serializable

/**
 * 프로젝트 정보.
 */
@Serializable
data class ProjectDto(
    val projectId: Long,
    val name: String,
    val description: String? = null,
    val defaultModel: String? = null,
    val isDefault: Boolean = false,
    val createdAt: String? = null
)

/** 저장된 프로젝트를 응답 DTO 로 변환 */
fun Project.toDto(): ProjectDto = ProjectDto(
    projectId = projectId,
    name = name,
    description = description,
    defaultModel = defaultModel,
    isDefault = isDefault,
    createdAt = createdAt
)

package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * 프로젝트.
 */
@Serializable
data class Project(
    val projectId: Long,
    val name: String,
    val description: String? = null,
    val ownerUserId: Long,
    val defaultModel: String? = null,
    val path: String? = null,
    val isDefault: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null
)

package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * 플랫폼 사용자. passwordHash 는 BCrypt 해시.
 */
@Serializable
data class User(
    val userId: Long,
    val email: String,
    val passwordHash: String,
    val displayName: String,
    val alias: String? = null,
    val avatarEmoji: String? = null,
    val isAdmin: Boolean = false,
    val canCreateProject: Boolean = false,
    val isActive: Boolean = true,
    val isLocked: Boolean = false,
    val locale: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
)

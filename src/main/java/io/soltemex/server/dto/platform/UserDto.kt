package io.soltemex.server.dto.platform

import io.soltemex.platform.model.User
import kotlinx.serialization.Serializable

/**
 * 사용자 정보 (비밀번호 해시 없음).
 */
@Serializable
data class UserDto(
    val userId: Long,
    val email: String? = null,
    val displayName: String? = null,
    val alias: String? = null,
    val avatarEmoji: String? = null,
    val isAdmin: Boolean = false,
    val canCreateProject: Boolean = false,
    val isActive: Boolean = true
)

/** 저장된 사용자를 응답 DTO 로 변환 */
fun User.toUserDto(): UserDto = UserDto(
    userId = userId,
    email = email,
    displayName = displayName,
    alias = alias,
    avatarEmoji = avatarEmoji,
    isAdmin = isAdmin,
    canCreateProject = canCreateProject,
    isActive = isActive
)

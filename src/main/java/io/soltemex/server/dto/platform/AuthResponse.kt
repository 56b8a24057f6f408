package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 로그인·가입 성공 응답 — 발급된 JWT 와 사용자 정보.
 */
@Serializable
data class AuthResponse(
    val token: String,
    val userId: Long,
    val email: String? = null,
    val displayName: String? = null,
    val alias: String? = null,
    val avatarEmoji: String? = null,
    val isAdmin: Boolean = false,
    val canCreateProject: Boolean = false
)

package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 회원가입 요청. alias 와 avatarEmoji 는 생략 가능.
 */
@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val displayName: String,
    val alias: String? = null,
    val avatarEmoji: String? = null
)

package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 프로필 수정 요청 — null 인 필드는 바꾸지 않는다.
 */
@Serializable
data class UpdateProfileRequest(
    val displayName: String? = null,
    val alias: String? = null,
    val avatarEmoji: String? = null
)

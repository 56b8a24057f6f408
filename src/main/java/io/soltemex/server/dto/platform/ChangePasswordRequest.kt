package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 비밀번호 변경 요청
 */
@Serializable
data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String
)

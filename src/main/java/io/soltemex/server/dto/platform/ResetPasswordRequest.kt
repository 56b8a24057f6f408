package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 비밀번호 재설정 요청 (관리자)
 */
@Serializable
data class ResetPasswordRequest(
    val newPassword: String
)

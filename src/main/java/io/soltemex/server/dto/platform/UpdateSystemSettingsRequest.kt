package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 시스템 설정 수정 요청 — null 이면 기존 값을 유지한다.
 */
@Serializable
data class UpdateSystemSettingsRequest(
    val projectCreationMode: String? = null
)

package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 시스템 설정 — 인자는 위치 순서로 전달된다.
 */
@Serializable
data class SystemSettingsResponse(
    val projectCreationMode: String
)

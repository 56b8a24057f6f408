package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Inlet 수정 요청 — null 인 필드는 기존 값을 유지한다.
 */
@Serializable
data class InletUpdateRequest(
    val channelType: String? = null,
    val channelConfig: String? = null,
    val botProfile: String? = null,
    val isActive: Boolean? = null
)

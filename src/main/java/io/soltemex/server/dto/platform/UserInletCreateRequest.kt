package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 개인 Inlet 생성 요청 — channelConfig 와 botProfile 은 JSON 문자열.
 */
@Serializable
data class UserInletCreateRequest(
    val channelType: String,
    val channelConfig: String,
    val botProfile: String? = null,
    val isActive: Boolean? = null
)

package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Inlet 생성 요청 — channelConfig 와 botProfile 은 JSON 문자열.
 */
@Serializable
data class InletCreateRequest(
    val channelType: String,
    val channelConfig: String,
    val botProfile: String? = null,
    val isActive: Boolean? = null
)

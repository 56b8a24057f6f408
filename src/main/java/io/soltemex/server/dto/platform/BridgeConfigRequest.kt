package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Bridge 설정 요청
 */
@Serializable
data class BridgeConfigRequest(
    val url: String = "",
    val useV2: Boolean = true
)

package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Bridge 가 자신을 등록하는 알림
 */
@Serializable
data class BridgeRegisterRequest(
    val url: String = "",
    val version: String? = null
)

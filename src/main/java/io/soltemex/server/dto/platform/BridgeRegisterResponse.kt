package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Bridge 등록 결과
 */
@Serializable
data class BridgeRegisterResponse(
    val registered: Boolean,
    val url: String
)

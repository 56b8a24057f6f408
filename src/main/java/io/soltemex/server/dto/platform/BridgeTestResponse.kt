package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Bridge 연결 시험 결과
 */
@Serializable
data class BridgeTestResponse(
    val success: Boolean,
    val message: String
)

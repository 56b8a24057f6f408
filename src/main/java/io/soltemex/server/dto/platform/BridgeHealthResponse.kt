package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Bridge 상태 — 인자는 위치 순서로 전달된다.
 */
@Serializable
data class BridgeHealthResponse(
    val configured: Boolean,
    val active: Boolean,
    val lastSeen: Long? = null,
    val url: String? = null
)

package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Bridge 설정 — 인자는 위치 순서로 전달된다.
 */
@Serializable
data class BridgeConfigResponse(
    val url: String,
    val useV2: Boolean,
    val active: Boolean,
    val lastSeen: Long,
    val updatedAt: Long
)

package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Inlet 동작 결과 메시지 — 동작에 따라 active, started, enabled 중 하나가 채워진다.
 */
@Serializable
data class InletActionResponse(
    val message: String,
    val active: Boolean? = null,
    val started: Boolean? = null,
    val enabled: Boolean? = null
)

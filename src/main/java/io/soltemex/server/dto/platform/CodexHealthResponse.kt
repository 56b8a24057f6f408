package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Codex CLI 연결 상태
 */
@Serializable
data class CodexHealthResponse(
    val active: Boolean,
    val configured: Boolean,
    val lastSeen: Long? = null,
    val defaultModel: String? = null
)

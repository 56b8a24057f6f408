package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Codex CLI 설정
 */
@Serializable
data class CodexConfigResponse(
    val binaryPath: String,
    val workingDirectory: String,
    val defaultModel: String,
    val active: Boolean,
    val lastSeen: Long,
    val updatedAt: Long
)

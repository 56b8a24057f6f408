package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Codex CLI 설정 요청
 */
@Serializable
data class CodexConfigRequest(
    val binaryPath: String = "codex",
    val workingDirectory: String? = null,
    val defaultModel: String = "gpt-5.4",
    val active: Boolean? = null
)

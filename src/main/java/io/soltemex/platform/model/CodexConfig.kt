package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * Codex CLI 연결 설정 (MetaStore 에 암호화 저장).
 */
@Serializable
data class CodexConfig(
    val binaryPath: String,
    val workingDirectory: String,
    val defaultModel: String,
    val active: Boolean = false,
    val lastSeen: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis()
)

package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Codex CLI 실행 시험 결과
 */
@Serializable
data class CodexTestResponse(
    val available: Boolean,
    val message: String,
    val version: String? = null
)

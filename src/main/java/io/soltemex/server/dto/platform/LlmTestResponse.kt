package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * LLM 연결 시험 결과
 */
@Serializable
data class LlmTestResponse(
    val valid: Boolean,
    val message: String,
    val model: String? = null,
    val latencyMs: Long? = null
)

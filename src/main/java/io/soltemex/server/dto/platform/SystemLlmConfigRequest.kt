package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 시스템 LLM 설정 요청 (관리자) — null 인 필드는 기존 값을 유지한다.
 */
@Serializable
data class SystemLlmConfigRequest(
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    val apiKey: String? = null,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val applyToAll: Boolean = false
)

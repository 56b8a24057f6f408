package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 시스템 LLM 설정 — API 키 원문 대신 설정 여부만 싣는다.
 */
@Serializable
data class SystemLlmConfigResponse(
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    val hasApiKey: Boolean = false,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val applyToAll: Boolean = false,
    val updatedAt: String? = null
)

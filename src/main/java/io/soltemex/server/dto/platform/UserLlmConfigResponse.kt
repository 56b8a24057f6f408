package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 사용자 LLM 설정 — API 키 원문 대신 설정 여부만 싣는다.
 */
@Serializable
data class UserLlmConfigResponse(
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    val hasApiKey: Boolean = false,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val activeSource: String? = null,
    val updatedAt: String? = null,
    val connectedProviders: List<ConnectedProvider> = emptyList()
)

package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 프로젝트 LLM 설정 요청 — null 인 필드는 기존 값을 유지한다.
 */
@Serializable
data class ProjectLlmConfigRequest(
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    val apiKey: String? = null,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val shareKeyWithMembers: Boolean = false
)

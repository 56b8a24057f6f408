package io.soltemex.server.dto.platform

import io.soltemex.platform.model.ProjectPolicy
import kotlinx.serialization.Serializable

/**
 * 프로젝트 정책 — 저장된 정책이 없으면 빈 목록과 무제한으로 채워진다. API 키 원문은 싣지 않는다.
 */
@Serializable
data class ProjectPolicyDto(
    val projectId: Long,
    val allowedStepTypes: String = "[]",
    val allowedPlugins: String = "[]",
    val maxRequestsPerDay: Int? = null,
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val hasLlmApiKey: Boolean = false,
    val shareApiKeyWithMembers: Boolean = false,
    val createdAt: String = "",
    val updatedAt: String? = null
)

/** 저장된 정책을 응답 DTO 로 변환 — API 키 원문 대신 설정 여부만 싣는다. */
fun ProjectPolicy.toPolicyDto(): ProjectPolicyDto = ProjectPolicyDto(
    projectId = projectId,
    allowedStepTypes = allowedStepTypes ?: "[]",
    allowedPlugins = allowedPlugins ?: "[]",
    maxRequestsPerDay = maxRequestsPerDay,
    llmProvider = llmProvider,
    llmBaseUrl = llmBaseUrl,
    governorModel = governorModel,
    generatorModel = generatorModel,
    embeddingModel = embeddingModel,
    hasLlmApiKey = !llmApiKeyEnc.isNullOrBlank(),
    shareApiKeyWithMembers = shareKeyWithMembers,
    createdAt = createdAt ?: "",
    updatedAt = updatedAt
)

package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * 프로젝트 정책: 허용 단계/플러그인, 사용량 한도, 프로젝트 LLM 설정, 멤버 권한.
 * 목록 값(allowed*)은 쉼표로 구분한 문자열, null 이면 제한 없음.
 */
@Serializable
data class ProjectPolicy(
    val projectId: Long,
    val allowedStepTypes: String? = null,
    val allowedPlugins: String? = null,
    val maxRequestsPerDay: Int? = null,
    val maxCreditsPerDay: Double? = null,
    val maxCreditsPerMonth: Double? = null,
    val maxCreditsPerDayPerMember: Double? = null,
    val maxRequestsPerDayPerMember: Int? = null,
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    /** ApiKeyCipher 로 암호화한 LLM API 키 */
    val llmApiKeyEnc: String? = null,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val shareKeyWithMembers: Boolean = false,
    val memberCanCreateWorkflow: Boolean = true,
    val memberPermissionLevel: String? = null,
    val allowedDomains: String? = null,
    val allowedMethods: String? = null,
    val allowedExecutors: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
)

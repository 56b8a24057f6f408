package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 프로젝트 정책 수정 요청 — null 인 필드는 기존 값을 유지한다.
 */
@Serializable
data class UpdatePolicyRequest(
    val allowedStepTypes: String? = null,
    val allowedPlugins: String? = null,
    val maxRequestsPerDay: Int? = null,
    val maxCreditsPerDay: Int? = null,
    val maxCreditsPerMonth: Int? = null,
    val maxCreditsPerDayPerMember: Int? = null,
    val maxRequestsPerDayPerMember: Int? = null,
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val memberCanCreateWorkflow: Boolean? = null,
    val memberPermissionLevel: String? = null,
    val allowedDomains: String? = null,
    val allowedMethods: String? = null,
    val allowedExecutors: String? = null
)

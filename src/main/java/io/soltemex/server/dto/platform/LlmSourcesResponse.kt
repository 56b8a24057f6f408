package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 선택 가능한 LLM 출처 목록과 현재 출처
 */
@Serializable
data class LlmSourcesResponse(
    val sources: List<LlmSourceInfo>,
    val activeSource: String? = null,
    val systemApplyToAll: Boolean = false
)

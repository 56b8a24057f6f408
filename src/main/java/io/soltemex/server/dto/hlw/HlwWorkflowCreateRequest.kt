package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW 워크플로우 생성 요청 — workflow 는 HLW JSON 원문.
 */
@Serializable
data class HlwWorkflowCreateRequest(
    val workflow: String,
    val visibility: String? = null
)

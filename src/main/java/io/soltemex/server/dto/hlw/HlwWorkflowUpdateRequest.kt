package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW 워크플로우 수정 요청 — workflow 는 HLW JSON 원문.
 */
@Serializable
data class HlwWorkflowUpdateRequest(
    val workflow: String
)

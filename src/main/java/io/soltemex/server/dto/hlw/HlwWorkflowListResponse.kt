package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW Workflow List Response DTO
 */
@Serializable
data class HlwWorkflowListResponse(
    val workflows: List<HlwWorkflowResponse>,
    val total: Int
)

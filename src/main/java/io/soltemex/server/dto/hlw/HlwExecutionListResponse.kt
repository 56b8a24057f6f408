package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW Execution List Response DTO
 */
@Serializable
data class HlwExecutionListResponse(
    val executions: List<HlwExecutionSummary>,
    val total: Int
)

package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW Workflow Detail Response DTO — 노드·입출력·원본 JSON 을 포함한 상세.
 */
@Serializable
data class HlwWorkflowDetailResponse(
    val id: String,
    val name: String,
    val description: String = "",
    val version: String = "1.0",
    val nodes: List<HlwNodeSummary> = emptyList(),
    val inputs: List<WorkflowInputDto> = emptyList(),
    val outputs: List<WorkflowOutputDto> = emptyList(),
    val trigger: String,
    val createdAt: String? = null,
    val rawJson: String? = null,
    val visibility: String? = null,
    val ownerId: Long? = null,
    val lastRunAt: String? = null,
    val lastRunStatus: String? = null,
    val runCount: Int = 0,
    val tags: List<String> = emptyList()
)

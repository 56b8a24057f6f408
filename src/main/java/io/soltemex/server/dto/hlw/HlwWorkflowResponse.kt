package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW Workflow Response DTO — 워크플로우 목록/생성/수정 응답의 한 항목. 앞의 12개 인자는 위치 순서로도 전달되므로 순서를 바꾸지 않는다.
 */
@Serializable
data class HlwWorkflowResponse(
    val id: String,
    val name: String,
    val description: String = "",
    val version: String = "1.0",
    val nodeCount: Int = 0,
    val createdAt: String? = null,
    val ownerName: String? = null,
    val ownerId: Long? = null,
    val note: String? = null,
    val color: String? = null,
    val updatedAt: String? = null,
    val updatedBy: String? = null,
    val visibility: String? = null,
    val origin: String? = null,
    val projectName: String? = null,
    val ownerAlias: String? = null,
    val projectId: Long? = null,
    val isPublic: Boolean? = null,
    val lastRunAt: String? = null,
    val lastRunStatus: String? = null,
    val runCount: Int = 0,
    val lastExecutedAt: String? = null,
    val executionCount: Int = 0,
    val tags: List<String> = emptyList()
)

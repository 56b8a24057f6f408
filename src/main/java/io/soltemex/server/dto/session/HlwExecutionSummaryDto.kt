package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * HLW Execution Summary DTO — 생성자 인자는 위치 순서로 전달된다.
 */
@Serializable
data class HlwExecutionSummaryDto(
    val workflowId: String,
    val workflowName: String?,
    val status: String,
    val nodeResults: List<HlwNodeSummaryDto>,
    val durationMs: Long,
    val variables: Map<String, String>? = null
)

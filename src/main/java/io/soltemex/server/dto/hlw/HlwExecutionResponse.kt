package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * HLW Execution Response DTO — 한 번의 실행 결과와 노드별 기록.
 */
@Serializable
data class HlwExecutionResponse(
    val executionId: String,
    val workflowId: String,
    val status: String,
    val nodeResults: List<HlwNodeRecordDto> = emptyList(),
    val durationMs: Long = 0,
    val variables: Map<String, JsonElement> = emptyMap(),
    val outputJson: String? = null
)

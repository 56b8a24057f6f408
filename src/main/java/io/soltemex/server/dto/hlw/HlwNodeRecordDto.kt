package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW 노드 실행 기록 DTO
 */
@Serializable
data class HlwNodeRecordDto(
    val nodeId: String,
    val nodeType: String,
    val status: String,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val inputJson: String? = null,
    val outputJson: String? = null,
    val error: String? = null
)

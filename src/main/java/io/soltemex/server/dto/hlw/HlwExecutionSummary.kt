package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW 실행 이력의 한 항목.
 */
@Serializable
data class HlwExecutionSummary(
    val executionId: String,
    val hlwId: String,
    val status: String,
    val duration: Long = 0,
    val executedAt: String
)

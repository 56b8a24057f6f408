package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Step Summary DTO — 한 스텝의 실행 결과 요약.
 */
@Serializable
data class StepSummaryDto(
    val stepId: String,
    val type: String,
    val params: Map<String, String> = emptyMap(),
    val success: Boolean,
    val durationMs: Long = 0,
    val stdout: String? = null,
    val stderr: String? = null,
    val exitCode: Int? = null,
    val error: String? = null,
    val artifacts: Map<String, String> = emptyMap()
)

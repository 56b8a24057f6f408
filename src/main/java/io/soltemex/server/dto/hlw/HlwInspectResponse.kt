package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW 정적 검사 결과 — 자동 수정되었으면 fixed=true 와 수정된 JSON.
 */
@Serializable
data class HlwInspectResponse(
    val valid: Boolean,
    val errors: List<HlwInspectIssue> = emptyList(),
    val warnings: List<HlwInspectIssue> = emptyList(),
    val fixed: Boolean = false,
    val workflowJson: String? = null,
    val fixes: List<String> = emptyList(),
    val processingTimeMs: Long = 0
)

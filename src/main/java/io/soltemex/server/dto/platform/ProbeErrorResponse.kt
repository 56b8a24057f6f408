package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * API 탐색 요청이 잘못되었을 때의 응답 — suggestion 은 고치는 방법.
 */
@Serializable
data class ProbeErrorResponse(
    val success: Boolean = false,
    val method: String,
    val url: String,
    val error: String,
    val suggestion: String? = null
)

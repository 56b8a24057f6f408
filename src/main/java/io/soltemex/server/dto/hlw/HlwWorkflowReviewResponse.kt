package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 워크플로우 리뷰 결과
 */
@Serializable
data class HlwWorkflowReviewResponse(
    val review: String,
    val durationMs: Long = 0
)

package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 워크플로우 리뷰 요청 — workflow 에 대한 question 에 답한다.
 */
@Serializable
data class HlwWorkflowReviewRequest(
    val workflow: String,
    val question: String
)

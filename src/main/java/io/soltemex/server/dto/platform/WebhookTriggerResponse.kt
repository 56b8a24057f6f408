package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 웹훅으로 실행한 워크플로우 결과
 */
@Serializable
data class WebhookTriggerResponse(
    val executionId: String,
    val workflowId: String,
    val status: String,
    val stepsCompleted: Int,
    val durationMillis: Long,
    val executedAt: String
)

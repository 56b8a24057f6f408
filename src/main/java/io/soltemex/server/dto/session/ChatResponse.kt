package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Chat Response DTO — SSE `response` 이벤트의 본문. 호출측이 생략한 필드는 기본값(null)으로 직렬화된다.
 */
@Serializable
data class ChatResponse(
    val action: String,
    val message: String,
    val sessionId: String,
    val askingFor: String? = null,
    val confirmationSummary: String? = null,
    val blueprintId: String? = null,
    val executionSuccess: Boolean? = null,
    val executionStepCount: Int? = null,
    val error: String? = null,
    val nextAction: String? = null,
    val isFinal: Boolean = false,
    val executionSummary: ExecutionSummaryDto? = null,
    val formCard: FormCardDto? = null,
    val hlwExecution: HlwExecutionSummaryDto? = null,
    val taskId: String? = null,
    val connectionPrompt: ConnectionPromptDto? = null,
    val queued: Boolean = false
)

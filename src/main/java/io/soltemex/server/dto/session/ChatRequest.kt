package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Chat Request DTO — 세션에 보내는 사용자 메시지. message 외의 필드는 생략 가능하다.
 */
@Serializable
data class ChatRequest(
    val message: String,
    val locale: String? = null,
    val model: String? = null,
    val images: List<ImageData>? = null,
    val autoContinue: Boolean = true,
    val maxContinue: Int = 5,
    val workflowExecutionMode: String? = null
)

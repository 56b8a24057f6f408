package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 어시스턴트 대화 이력의 한 메시지
 */
@Serializable
data class ChatMessage(
    val role: String,
    val text: String
)

package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * History Response DTO — totalCount 는 반환된 목록이 아니라 세션 전체의 메시지 수.
 */
@Serializable
data class HistoryResponse(
    val messages: List<HistoryMessageDto>,
    val totalCount: Int
)

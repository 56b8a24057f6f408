package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * History Message DTO
 *
 * 세션 히스토리의 개별 메시지.
 *
 * @property role 메시지 역할
 * @property content 메시지 내용
 * @property timestamp 메시지 시각
 */
@Serializable
data class HistoryMessageDto(
    val role: String,
    val content: String,
    val timestamp: Long
)

package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Session Response DTO — 세션 목록/생성 응답의 한 세션. 호출측마다 채우는 필드가 달라 나머지는 기본값을 가진다.
 */
@Serializable
data class SessionResponse(
    val id: String,
    val title: String? = null,
    val model: String? = null,
    val messageCount: Int = 0,
    val status: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val projectId: Long? = null,
    val name: String? = null,
    val owner: String? = null,
    val turns: Int = 0
)

package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 사용자 메모리 내용 교체 요청
 */
@Serializable
data class MemoryUpdateRequest(
    val content: String
)

package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 프로젝트 메모리 수정 요청 — null 이면 바꾸지 않는다.
 */
@Serializable
data class UpdateMemoryRequest(
    val title: String? = null,
    val content: String? = null,
    val keywords: String? = null
)

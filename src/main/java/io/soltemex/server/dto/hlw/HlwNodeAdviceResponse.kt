package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 노드 작성 조언과 제안하는 부가 정보
 */
@Serializable
data class HlwNodeAdviceResponse(
    val advice: String,
    val suggestedContext: String = "",
    val durationMs: Long = 0
)

package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 자연어 설명으로 HLW 워크플로우를 생성하는 요청.
 */
@Serializable
data class HlwGenerateRequest(
    val name: String,
    val description: String
)

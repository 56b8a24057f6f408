package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 노드 작성 조언 요청. type 과 description 외에는 생략 가능.
 */
@Serializable
data class HlwNodeAdviceRequest(
    val type: String,
    val description: String,
    val input: String? = null,
    val output: String? = null,
    val target: String? = null,
    val context: String? = null
)

package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 단일 노드 테스트 실행 요청. type 과 description 외에는 생략 가능.
 */
@Serializable
data class HlwNodeTestRequest(
    val type: String,
    val description: String,
    val context: String? = null,
    val input: String? = null,
    val output: String? = null,
    val target: String? = null,
    val hint: String? = null,
    val branches: Map<String, String>? = null,
    val variables: Map<String, JsonElement> = emptyMap()
)

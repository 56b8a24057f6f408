package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObject

/**
 * 모델이 요청한 tool 호출 1건.
 *
 * - [id]: 호출 id (tool_result 가 이 id 로 응답)
 * - [name]: tool 이름
 * - [input]: tool 인자
 */
data class ToolUseBlock(
    val id: String,
    val name: String,
    val input: JsonObject
)

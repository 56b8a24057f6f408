package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObject

/**
 * LLM 에 제공하는 도구(function calling) 정의.
 *
 * - [parameters]: 인자의 JSON Schema ({"type":"object","properties":{…},"required":[…]})
 */
data class ToolDefinition(
    val name: String,
    val description: String,
    val parameters: JsonObject
)

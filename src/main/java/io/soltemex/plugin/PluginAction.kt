package io.soltemex.plugin

import kotlinx.serialization.json.JsonObject

/**
 * 플러그인 액션 1개.
 *
 * - [name]: 액션 이름 (PluginStep.action)
 * - [parameters]: 인자 JSON Schema
 */
data class PluginAction(
    val name: String,
    val description: String = "",
    val parameters: JsonObject = JsonObject(emptyMap())
)

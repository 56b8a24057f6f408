package io.soltemex.blueprint

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Blueprint의 한 단계. params are the step type's string arguments; the Draft's llm_request and
 * json_schema steps carry theirs as fields of the step (prompt, target, schema).
 */
@Serializable
data class BlueprintStep(
    val id: String,
    val type: BlueprintStepType,
    val params: Map<String, String> = emptyMap(),
    /** llm_request: 프롬프트와 대상 ({"path": …, "content": …}) */
    val prompt: String? = null,
    val target: JsonObject? = null,
    /** json_schema: 앞 단계 응답이 따라야 할 JSON Schema */
    val schema: JsonObject? = null
)

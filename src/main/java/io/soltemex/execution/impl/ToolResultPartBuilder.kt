/*
 * Wraps a tool result message as { "functionResponse": { ... } }. MessagePartsBuilder uses it only
 * when the role is tool_result and toolResultId is non-blank.
 */
package io.soltemex.execution.impl

import io.soltemex.governor.LlmMessage
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

/**
 * Part: functionResponse
 * tool_result 메시지를 Gemini functionResponse로 변환
 */
internal class ToolResultPartBuilder(private val msg: LlmMessage) : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("functionResponse", ToolResultFunctionResponseBuilder(msg))
    }
}

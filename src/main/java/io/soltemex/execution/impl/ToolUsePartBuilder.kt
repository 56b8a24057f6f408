/*
 * Wraps one ToolUseBlock as { "functionCall": { name, args } }. MessagePartsBuilder adds one such
 * part for each block on an assistant message.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

/**
 * Part: functionCall
 * tool_use 블록을 Gemini functionCall로 변환
 */
internal class ToolUsePartBuilder(private val tu: ToolUseBlock) : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("functionCall", ToolUseArgsBuilder(tu))
    }
}

/*
 * Fills a functionCall object with the tool name and puts the block's input JSON, as given, under
 * args.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * functionCall.args 생성
 */
internal class ToolUseArgsBuilder(private val tu: ToolUseBlock) : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("name", JsonPrimitive(tu.name))
        builder.put("args", tu.input)
    }
}

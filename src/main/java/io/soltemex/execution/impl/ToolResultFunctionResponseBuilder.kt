/*
 * Fills a functionResponse object. Its name comes from the message's toolResultId, and
 * ToolResultResponseBuilder builds its nested response object.
 */
package io.soltemex.execution.impl

import io.soltemex.governor.LlmMessage
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonObject

/**
 * functionResponse 생성
 */
internal class ToolResultFunctionResponseBuilder(
    private val msg: LlmMessage
) : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        // When called through MessagePartsBuilder, toolResultId is already known to be non-blank
        // here.
        builder.put("name", JsonPrimitive(msg.toolResultId))
        builder.putJsonObject("response", ToolResultResponseBuilder(msg))
    }
}

package io.soltemex.execution.impl

import io.soltemex.governor.LlmMessage
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * functionResponse.response 생성
 */
internal class ToolResultResponseBuilder(private val msg: LlmMessage) : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        // A null toolResultContent still writes "result": "", so the result key is always present.
        val resultContent = msg.toolResultContent ?: ""
        builder.put("result", JsonPrimitive(resultContent))

        // A successful result leaves out the error key instead of writing false.
        if (msg.toolResultIsError) {
            builder.put("error", JsonPrimitive(true))
        }
    }
}

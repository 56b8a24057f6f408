/*
 * Emits { "text": prompt }. Unlike TextPartBuilder, no caller skips a blank prompt.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Part: text
 */
internal class UserPromptPartBuilder(private val request: LlmRequest) : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("text", JsonPrimitive(request.prompt))
    }
}

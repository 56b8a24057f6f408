/*
 * Emits a text part from a message's content. MessagePartsBuilder calls it only when that content
 * is neither null nor blank.
 */
package io.soltemex.execution.impl

import io.soltemex.governor.LlmMessage
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Part: text
 * ex) { "text": "..." }
 */
internal class TextPartBuilder(private val msg: LlmMessage) : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("text", JsonPrimitive(msg.content))
    }
}

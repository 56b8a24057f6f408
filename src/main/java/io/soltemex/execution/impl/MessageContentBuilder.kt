/*
 * Turns one LlmMessage into a contents entry. Its role goes through provider.mapRole, and
 * MessagePartsBuilder fills in the parts.
 */
package io.soltemex.execution.impl

import io.soltemex.governor.LlmMessage
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonArray

/**
 * contents[] 항목 생성
 */
internal class MessageContentBuilder(
    private val provider: GeminiProvider,
    private val msg: LlmMessage
) : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("role", JsonPrimitive(provider.mapRole(msg.role)))
        // MessagePartsBuilder still receives the unmapped role and compares it to "tool_result"
        // and "assistant".
        builder.putJsonArray("parts", MessagePartsBuilder(msg))
    }
}

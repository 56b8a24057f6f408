/*
 * Builds the single user entry used when request.messages is null. The parts come from
 * UserPartsBuilder.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonArray

/**
 * contents[0] (user role) 생성
 */
internal class UserContentBuilder(private val request: LlmRequest) : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        // This role is a fixed string and, unlike message roles, does not go through
        // provider.mapRole.
        builder.put("role", JsonPrimitive("user"))
        builder.putJsonArray("parts", UserPartsBuilder(request))
    }
}

/*
 * Wraps one image as a part shaped { "inlineData": { ... } }. InlineImageDataBuilder fills in the
 * inner fields.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

/**
 * Part: inlineData (image)
 */
internal class InlineImagePartBuilder(private val image: LlmImage) : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("inlineData", InlineImageDataBuilder(image))
    }
}

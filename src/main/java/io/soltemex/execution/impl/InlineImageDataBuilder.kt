/*
 * Writes an image's mimeType and its raw bytes, encoded as standard Base64 text, into an
 * inlineData object.
 */
package io.soltemex.execution.impl

import java.util.Base64
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * inlineData 생성
 */
internal class InlineImageDataBuilder(private val image: LlmImage) : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("mimeType", JsonPrimitive(image.mimeType))
        // The standard encoder pads its output, so 3 bytes become 4 characters.
        builder.put(
            "data",
            JsonPrimitive(Base64.getEncoder().encodeToString(image.data))
        )
    }
}

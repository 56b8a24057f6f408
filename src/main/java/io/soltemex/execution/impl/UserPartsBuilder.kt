/*
 * Produces the parts for a prompt-only request: the prompt text first, then one inlineData part
 * for each image, in list order.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/**
 * user content.parts 생성
 */
internal class UserPartsBuilder(private val request: LlmRequest) : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        // The text part is added even when there are no images.
        builder.addJsonObject(UserPromptPartBuilder(request))

        for (img in request.images) {
            builder.addJsonObject(InlineImagePartBuilder(img))
        }
    }
}

package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/**
 * contents[] 생성 (messages 또는 단일 prompt+images)
 */
internal class ContentsListBuilder(
    private val request: LlmRequest,
    private val provider: GeminiProvider
) : Function1<JsonArrayBuilder, Unit> {

    override fun invoke(builder: JsonArrayBuilder) {
        // A non-null but empty messages list yields an empty contents array. In that case the
        // prompt and images are never sent.
        if (request.messages != null) {
            // messages가 있으면 각 메시지를 개별 content로
            for (msg in request.messages) {
                // One content entry per message, keeping the conversation order.
                builder.addJsonObject(MessageContentBuilder(provider, msg))
            }
        } else {
            // 단일 prompt + images
            builder.addJsonObject(UserContentBuilder(request))
        }
    }
}

package io.soltemex.execution.impl

import io.soltemex.governor.LlmMessage
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/**
 * Message.parts 생성
 *
 * 메시지를 Gemini parts로 변환합니다.
 * - tool_use_blocks → functionCall parts
 * - tool_result_id → functionResponse part
 */
internal class MessagePartsBuilder(private val msg: LlmMessage) : Function1<JsonArrayBuilder, Unit> {
    /**
     * Parts are added in a fixed order: text, then functionResponse, then functionCall. A message
     * with blank content and no tool data yields an empty parts array.
     */
    override fun invoke(builder: JsonArrayBuilder) {

        // 1) text part
        if (!msg.content.isNullOrBlank()) {
            builder.addJsonObject(TextPartBuilder(msg))
        }

        // 2) functionResponse part — role tool_result
        if (msg.role == "tool_result" && !msg.toolResultId.isNullOrBlank()) {
            // The role must be exactly "tool_result"; other roles never produce a
            // functionResponse, even when an id is set.
            builder.addJsonObject(ToolResultPartBuilder(msg))
        }

        // 3) functionCall parts — assistant with tool_use blocks
        if (msg.role == "assistant" && !msg.toolUseBlocks.isNullOrEmpty()) {
            // One part per block, in the order the blocks appear.
            for (tu in msg.toolUseBlocks) {
                builder.addJsonObject(ToolUsePartBuilder(tu))
            }
        }
    }
}

/*
 * Builds the generationConfig object. maxOutputTokens is always written, temperature and top_p are
 * copied from request.params only when present, and a thinkingConfig is added for certain model
 * names.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonObject

/**
 * generationConfig 생성
 */
internal class GenerationConfigBuilder(
    private val maxTokens: Int,
    private val request: LlmRequest,
    private val model: String
) : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("maxOutputTokens", JsonPrimitive(maxTokens))

        // request.params의 temperature, top_p 적용
        request.params["temperature"]?.let { temp ->
            builder.put("temperature", JsonPrimitive(temp.toDoubleOrNull() ?: 0.7))
        }
        // A top_p that fails to parse, such as "high", becomes 1.0, and an unparsable temperature
        // becomes 0.7. A missing key leaves the field out.
        request.params["top_p"]?.let { topP ->
            builder.put("topP", JsonPrimitive(topP.toDoubleOrNull() ?: 1.0))
        }

        // 지정된 thinking 모델에는 thinkingBudget 0 설정
        val effectiveModel = request.model ?: model
        // request.model overrides the constructor model. "gemini-2.5-flash-lite" does not match,
        // because this check needs the exact name, but any name starting with "gemini-3-pro" does.
        if (effectiveModel == "gemini-2.5-flash"
            || effectiveModel.startsWith("gemini-3-flash")
            || effectiveModel.startsWith("gemini-3-pro")
        ) {
            builder.putJsonObject("thinkingConfig", ThinkingConfigBuilder)
        }
    }
}

/*
 * A stateless singleton that sets thinkingBudget to 0. GenerationConfigBuilder nests it only for
 * the matching model names.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * generationConfig.thinkingConfig (thinking 모델 전용)
 */
internal object ThinkingConfigBuilder : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("thinkingBudget", JsonPrimitive(0))
    }
}

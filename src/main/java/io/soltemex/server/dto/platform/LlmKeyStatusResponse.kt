package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 현재 적용되는 LLM 키의 출처와 모델 (키 원문 없음)
 */
@Serializable
data class LlmKeyStatusResponse(
    val configured: Boolean,
    val source: String? = null,
    val provider: String? = null,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null
)
